/*
 * Each start command initialises PassengerDataManager and NotificationHelper again, then connects
 * only if a passenger id is stored. START_STICKY asks the system to recreate the service after it
 * is killed, which runs onStartCommand again.
 */
package com.selderix.passenger

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps WebSocketClient connected for the logged-in passenger while no screen is open, so status
 * and chat pushes still reach NotificationHelper. A plain started service; stopping it closes the
 * connection.
 */
class WebSocketService : Service() {
    /**
     * Binding is not offered, so only start and stop are used.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PassengerDataManager.init(applicationContext)
        NotificationHelper.init(applicationContext)
        val passengerId = PassengerDataManager.getPassengerId()
        // With no stored id the service keeps running but opens no connection.
        if (passengerId.isNotEmpty()) {
            WebSocketClient.connect(passengerId, "passenger")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        WebSocketClient.disconnect()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, WebSocketService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WebSocketService::class.java))
        }
    }
}
