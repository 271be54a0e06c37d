/*
 * Posts trip-status and chat notifications. init must run first: it stores the application context
 * and creates the two channels, and both show methods return silently while no context is stored.
 * Each notification opens MainActivity. Its id is derived from the order id, so repeat
 * notifications of one kind for the same order replace each other.
 */
package com.selderix.passenger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationHelper {

    private const val CHANNEL_ORDERS = "order_updates"
    private const val CHANNEL_CHAT = "chat_messages"
    /**
     * Only the application context is stored, so this singleton does not keep the caller's
     * activity alive.
     */
    private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        createChannels()
    }

    private fun createChannels() {
        val ctx = appContext ?: return
        // Notification channels exist only from API 26. Older devices skip this block and rely on
        // the priority set on each builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ORDERS, "行程状态", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "行程状态更新通知"
                }
            )
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_CHAT, "聊天消息", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "行程聊天消息通知"
                }
            )
        }
    }

    fun showOrderNotification(orderId: String, status: String, message: String) {
        val ctx = appContext ?: return
        // Hashing gives a stable id per order, and masking with 0x7FFFFFFF clears the sign bit so
        // the id is never negative. For example, a hash of -5 becomes 2147483643.
        val notificationId = "${orderId}_passenger".hashCode() and 0x7FFFFFFF

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The notification id doubles as the request code, which gives each order its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE
        // supplies the mutability flag that API 31 requires.
        val pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(ctx, CHANNEL_ORDERS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("行程状态更新")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notificationId, notification)
    }

    fun showChatNotification(orderId: String, senderName: String, content: String) {
        val ctx = appContext ?: return
        // A prefix that differs from the status id gives chat its own id per order, so a new
        // message replaces the previous chat notification rather than the status one.
        val notificationId = "passenger_chat_${orderId}".hashCode() and 0x7FFFFFFF

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(ctx, CHANNEL_CHAT)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("来自 $senderName 的消息")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notificationId, notification)
    }
}
