package com.drameto.clock.digital.analog.live.wallpaper.LockTask

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

/**
 * Keeps LockScreenReceiver registered for SCREEN_ON and SCREEN_OFF while the screen saver is set.
 * Those broadcasts only reach receivers registered at run time.
 */
class LockService : Service() {

    private val receiver = LockScreenReceiver()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        registerReceiver(receiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }
}
