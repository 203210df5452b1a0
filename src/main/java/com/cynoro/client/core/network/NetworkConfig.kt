/*
 * Holds the API base URL that every client built in HttpClients uses as its default request URL.
 */
package com.cynoro.client.core.network

data class NetworkConfig(
    val apiBaseUrl: String,
)
