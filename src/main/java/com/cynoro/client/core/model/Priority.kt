/*
 * Three priority levels declared from lowest to highest, so enum comparison follows this order.
 */
package com.cynoro.client.core.model

enum class Priority {
    LOW,
    MEDIUM,
    HIGH,
}
