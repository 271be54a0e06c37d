/*
 * Logs the outcome of sending a chat response message: the sent content on success and the error
 * text on failure.
 */
package com.selderix.passenger

import android.util.Log

class OrderDetailActivitySendResponseChatMessageCallback(private val content: String) : ApiClient.ApiCallback {
    override fun onSuccess(response: String) {
        Log.d("OrderDetail", "Response message sent: $content")
    }

    override fun onFailure(error: String) {
        Log.e("OrderDetail", "Failed to send response message: $error")
    }
}
