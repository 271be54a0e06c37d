/*
 * Defines the status strings that appear in an order's "status" field and maps each one to a
 * Chinese label for display.
 */
package com.selderix.passenger

object OrderStatus {
    const val STATUS_REQUESTED = "requested"
    const val STATUS_CONFIRMED = "confirmed"
    const val STATUS_DRIVER_EN_ROUTE = "driver_en_route"
    const val STATUS_DRIVER_ARRIVED = "driver_arrived"
    const val STATUS_IN_PROGRESS = "in_progress"
    const val STATUS_COMPLETED = "completed"
    /**
     * The three cancellation reasons are separate values with separate labels.
     */
    const val STATUS_CANCELLED_BY_PASSENGER = "cancelled_by_passenger"
    const val STATUS_CANCELLED_BY_DRIVER = "cancelled_by_driver"
    const val STATUS_CANCELLED_TIMEOUT = "cancelled_timeout"
    const val STATUS_PENDING = "pending"
    const val STATUS_PICKUP_CONFIRMED = "pickup_confirmed"

    /**
     * Statuses not listed here are returned unchanged, so an unexpected value is shown as its raw
     * string instead of failing.
     */
    fun getDisplayText(status: String): String {
        return when (status) {
            STATUS_REQUESTED -> "已发起行程请求"
            STATUS_CONFIRMED -> "已确认行程"
            STATUS_DRIVER_EN_ROUTE -> "去往起点"
            STATUS_DRIVER_ARRIVED -> "到达起点"
            STATUS_IN_PROGRESS -> "行程中"
            STATUS_COMPLETED -> "已完成"
            STATUS_CANCELLED_BY_PASSENGER -> "乘客取消"
            STATUS_CANCELLED_BY_DRIVER -> "驾驶员取消"
            STATUS_CANCELLED_TIMEOUT -> "超时系统取消"
            STATUS_PENDING -> "待请求"
            STATUS_PICKUP_CONFIRMED -> "已上车"
            else -> status
        }
    }
}
