/*
 * Handles the reply to sending a chat message from the order detail screen. On a confirmed success
 * it clears the input, appends the message stamped with the local time, scrolls to it and saves
 * the list locally. Every path ends by re-enabling the send button.
 */
package com.selderix.passenger

import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class OrderDetailActivitySetupMessageListenersCallback(private val activity: OrderDetailActivity, private val content: String) : ApiClient.ApiCallback {
    override fun onSuccess(response: String) {
        activity.runOnUiThread {
            try {
                val jsonResponse = JSONObject(response)
                // getString throws when success is missing, which lands in the catch. Only a value
                // that reads as "true" counts as success.
                if (jsonResponse.getString("success") == "true") {
                    activity.messageInput.text.clear()
                    val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val currentTime = dateFormat.format(Date())
                    activity.messages.add(OrderDetailActivity.MessageItem("我", content, currentTime, false))
                    activity.messageAdapter.notifyDataSetChanged()
                    // Selecting the last index scrolls the list to the new message. The add above
                    // guarantees the list has at least one entry.
                    activity.messageListView.setSelection(activity.messages.size - 1)
                    activity.saveMessagesToLocal()
                } else {
                    Toast.makeText(activity, jsonResponse.optString("message", "发送失败"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show()
            }
            activity.sendMessageButton.isEnabled = true
        }
    }

    override fun onFailure(error: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show()
            activity.sendMessageButton.isEnabled = true
        }
    }
}
