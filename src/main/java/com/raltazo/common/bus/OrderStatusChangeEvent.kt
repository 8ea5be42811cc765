/*
 * Bus event naming an order whose status changed; target status optional.
 */
package com.raltazo.common.bus

data class OrderStatusChangeEvent(val orderId: String, val change2Status: String? = null)
