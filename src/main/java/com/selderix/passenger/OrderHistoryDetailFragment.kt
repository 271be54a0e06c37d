/*
 * Shows one past trip read-only. newInstance stores the order in the fragment's arguments under
 * "order", and onViewCreated reads it back and fills each TextView with a labelled string. The
 * back button pops the parent fragment stack. The fragment must be created through newInstance,
 * because onViewCreated requires arguments and casts the "order" entry directly.
 */
package com.selderix.passenger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class OrderHistoryDetailFragment : Fragment() {

    companion object {
        /**
         * Storing the order as a Serializable in the arguments Bundle lets the fragment be
         * recreated with the same order. The key "order" must match the one read in onViewCreated.
         */
        fun newInstance(order: HistoryFragment.OrderItem): OrderHistoryDetailFragment {
            val fragment = OrderHistoryDetailFragment()
            val args = Bundle()
            args.putSerializable("order", order)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.passenger_fragment_order_history_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val order = requireArguments().getSerializable("order") as HistoryFragment.OrderItem

        // Every id passed here must exist in the inflated layout. Otherwise findViewById yields
        // null and setting text on it throws.
        fun show(id: Int, text: String) {
            view.findViewById<TextView>(id).text = text
        }

        show(R.id.orderIdText, "行程单号: ${order.orderId}")
        show(R.id.orderTypeText, HomeFragment.orderTypeText(order.orderType))
        show(R.id.orderStatusText, order.status)
        show(R.id.startLocationText, "起点: ${order.startLocation}")
        show(R.id.endLocationText, "终点: ${order.endLocation}")
        show(R.id.orderModeText, (if (order.realOrder) "实时单" else "预约单") + "  出发时间: ${order.startTime}")
        // order.distance holds metres as text, and dividing by 1000 gives kilometres, so "6200"
        // shows as 6.2公里. Text that does not parse becomes null and shows as 0.0公里.
        show(R.id.distanceText, "距离: ${km(order.distance.toDoubleOrNull()?.div(1000))}")
        show(R.id.fareText, "预估车费: ${fee(order.fare)}")
        show(R.id.feeBaseFareText, "起步价: ${fee(order.feeBaseFare)}")
        show(R.id.feePickupBaseFareText, "接驾基础费: ${fee(order.feePickupBaseFare)}")
        // The pickup and trip fee distances go to km() without dividing by 1000, so they are
        // treated as kilometres already.
        show(R.id.feePickupDistanceFareText, "接驾里程费: ${fee(order.feePickupDistanceFare)} (${km(order.feePickupFeeDistance.toDoubleOrNull())})")
        // Idle times must be whole minutes. Text such as "3.5" fails toIntOrNull and shows as 0分钟.
        show(R.id.feePickupIdleFareText, "接驾等待费: ${fee(order.feePickupIdleFare)} (${order.feePickupIdleTimes.toIntOrNull() ?: 0}分钟)")
        show(R.id.feeTripMileageFareText, "行程里程费: ${fee(order.feeTripMileageFare)} (${km(order.feeTripFeeMileage.toDoubleOrNull())})")
        show(R.id.feeTripIdleFareText, "行程等待费: ${fee(order.feeTripIdleFare)} (${order.feeTripIdleTimes.toIntOrNull() ?: 0}分钟)")
        show(R.id.feeTotalFareText, "合计: ${fee(order.totalFare)}")
        // An empty order vehicle type shows "---". The driver's vehicle type is appended only when
        // it is non-empty.
        show(R.id.vehicleTypeText, "车型: ${order.vehicleType.ifEmpty { "---" }}" +
            if (order.driverVehicleType.isNotEmpty()) " | 驾驶员: ${order.driverVehicleType}" else "")
        show(R.id.driverNameText, "驾驶员: ${order.driverName}  ${order.driverPhone}")
        show(R.id.vehiclePlateNumberText, "车牌号: ${order.vehiclePlateNumber}")
        show(R.id.passengerNameText, "乘客: ${order.passengerName}  ${order.passengerPhone}")
        show(R.id.createTimeText, "创建时间: ${order.createdAt}")
        show(R.id.completedAtText, "完成时间: ${order.completedAt}")
        show(R.id.remarkText, "备注: ${order.remark.ifEmpty { "无" }}")
        show(R.id.payedText, "支付状态: ${order.payed.ifEmpty { "---" }}")

        view.findViewById<View>(R.id.backButton).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Fare text that does not parse renders as ¥0.0 instead of throwing. Otherwise "22.4" gives
     * "¥22.4". String.format uses the default locale, so the decimal separator follows the device
     * locale.
     */
    private fun fee(v: String): String = "¥${String.format("%.1f", v.toDoubleOrNull() ?: 0.0)}"

    /**
     * A null from a failed parse prints as 0.0公里.
     */
    private fun km(v: Double?): String = "${String.format("%.1f", v ?: 0.0)}公里"
}
