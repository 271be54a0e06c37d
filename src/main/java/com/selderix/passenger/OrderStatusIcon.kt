/*
 * Maps an order's status string and its type string to drawable resources, either returning the
 * resource ID or setting it directly on an ImageView. The status mapping uses the constants from
 * OrderStatus. Every unmatched value falls back to a default icon, so any string yields a valid
 * resource.
 */
package com.selderix.passenger

object OrderStatusIcon {

    /**
     * 根据订单状态获取对应的图标资源ID
     *
     * @param status 订单状态字符串
     * @return 图标资源ID
     */
    fun getIconRes(status: String): Int {
        // Matching is exact and case-sensitive. An unknown status gets the pending icon, so it
        // looks the same as STATUS_PENDING.
        return when (status) {
            OrderStatus.STATUS_REQUESTED -> R.drawable.passenger_ic_status_requested
            OrderStatus.STATUS_CONFIRMED -> R.drawable.passenger_ic_status_confirmed
            OrderStatus.STATUS_DRIVER_EN_ROUTE -> R.drawable.passenger_ic_status_en_route
            OrderStatus.STATUS_DRIVER_ARRIVED -> R.drawable.passenger_ic_status_arrived
            OrderStatus.STATUS_IN_PROGRESS -> R.drawable.passenger_ic_status_in_progress
            // A completed order uses the general check icon, not a status-specific one.
            OrderStatus.STATUS_COMPLETED -> R.drawable.passenger_ic_check
            // All three cancellation statuses share one icon; only the text from
            // OrderStatus.getDisplayText tells them apart.
            OrderStatus.STATUS_CANCELLED_BY_PASSENGER -> R.drawable.passenger_ic_status_cancelled
            OrderStatus.STATUS_CANCELLED_BY_DRIVER -> R.drawable.passenger_ic_status_cancelled
            OrderStatus.STATUS_CANCELLED_TIMEOUT -> R.drawable.passenger_ic_status_cancelled
            OrderStatus.STATUS_PENDING -> R.drawable.passenger_ic_status_pending
            OrderStatus.STATUS_PICKUP_CONFIRMED -> R.drawable.passenger_ic_status_pickup
            else -> R.drawable.passenger_ic_status_pending
        }
    }

    /**
     * 设置订单状态图标到ImageView
     *
     * @param iconView 要设置图标的ImageView
     * @param status 订单状态字符串
     */
    fun setIcon(iconView: android.widget.ImageView, status: String) {
        // The icon is chosen through getIconRes, so the same fallback rules apply.
        iconView.setImageResource(getIconRes(status))
    }

    /**
     * 根据订单类型获取对应的图标资源ID
     * - cargo（仅货物）→ 货物图标
     * - mixed（人货混装）→ 人货混装图标
     * - 其他 → 乘客图标
     */
    fun getOrderTypeIconRes(orderType: String): Int {
        // Only the exact lowercase values "cargo" and "mixed" get their own icons. Any other
        // value, including an empty string, shows the passenger icon.
        return when (orderType) {
            "cargo" -> R.drawable.passenger_ic_type_cargo
            "mixed" -> R.drawable.passenger_ic_type_mixed
            else -> R.drawable.passenger_ic_type_passenger
        }
    }

    /**
     * 设置订单类型图标到ImageView
     */
    fun setOrderTypeIcon(iconView: android.widget.ImageView, orderType: String) {
        iconView.setImageResource(getOrderTypeIconRes(orderType))
    }
}
