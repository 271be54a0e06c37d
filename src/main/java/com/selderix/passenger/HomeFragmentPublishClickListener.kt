/*
 * Adapts a dialog button press into an order publication. The listener captures every order field
 * at construction and, when the dialog reports a click, hands them all to
 * HomeFragment.publishOrder along with the dialog and the button index.
 */
package com.selderix.passenger

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class HomeFragmentPublishClickListener(
    private val startTime: Ref.ObjectRef<String>,
    private val isRealOrder: Boolean,
    private val fragment: HomeFragment,
    private val orderType: String,
    private val startLocation: String,
    private val endLocation: String,
    private val vehicleType: HomeFragment.VehicleType,
    private val passengerCount: Int,
    private val cargoLength: Float,
    private val cargoWidth: Float,
    private val cargoHeight: Float,
    private val cargoWeight: Float,
    private val remark: String,
    private val distance: Long,
    private val haversineDistance: Long
) : DialogInterface.OnClickListener {
    /**
     * The start time is passed as the Ref itself rather than its element, so a value set on the
     * ref after construction still reaches publishOrder.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        HomeFragment.publishOrder(startTime, isRealOrder, fragment, orderType, startLocation, endLocation, vehicleType, passengerCount, cargoLength, cargoWidth, cargoHeight, cargoWeight, remark, distance, haversineDistance, dialog, which)
    }
}
