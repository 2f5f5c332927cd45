/*
 * Runs a foreground service that shows a persistent low-importance notification and, while alive,
 * ticks a main-thread heartbeat that stamps the elapsed-realtime clock. onCreate sets up the
 * channel and foreground state, starts SegnaleRiapertura, marks the service running and schedules
 * the first tick; onDestroy undoes these. Other code reads the companion's volatile fields through
 * serviziorispondentefnz to judge liveness.
 */
package it.dortalin.smarthome

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat

class ServizioSmartHome : Service() {

    private val gestorebattito = Handler(Looper.getMainLooper())

    // Heartbeat: records the time of each cycle and reschedules itself.
    private val battitofnz = object : Runnable {
        override fun run() {
            ultimocicloms = SystemClock.elapsedRealtime()
            gestorebattito.postDelayed(this, intervallocicloms)
        }
    }

    override fun onCreate() {
        super.onCreate()
        creaCanaleNotificafnz()
        // The channel is created on the line before because this notification refers to it by
        // idCanale.
        startForeground(idNotifica, costruisciNotificafnz())
        SegnaleRiapertura.avviafnz(this)
        inesecuzione = true
        // Stamping the time before the first tick means the responsiveness check measures
        // staleness from startup during the first interval.
        ultimocicloms = SystemClock.elapsedRealtime()
        avviabattitofnz()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Clearing the flag first makes the responsiveness check report false at once, whatever
        // the timestamp holds.
        inesecuzione = false
        fermabattitofnz()
        SegnaleRiapertura.fermafnz()
        super.onDestroy()
    }

    private fun avviabattitofnz() {
        gestorebattito.postDelayed(battitofnz, intervallocicloms)
    }

    private fun fermabattitofnz() {
        gestorebattito.removeCallbacks(battitofnz)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun creaCanaleNotificafnz() {
        val gestore = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (gestore.getNotificationChannel(idCanale) == null) {
            val canale = NotificationChannel(idCanale, "SmartHome attiva", NotificationManager.IMPORTANCE_LOW)
            gestore.createNotificationChannel(canale)
        }
    }

    private fun costruisciNotificafnz(): Notification {
        return NotificationCompat.Builder(this, idCanale)
            .setContentTitle("SmartHome attiva")
            .setContentText("Gestione per orario ed eventi in corso")
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val idCanale = "smarthome_servizio"
        private const val idNotifica = 4101
        @Volatile var inesecuzione = false
        @Volatile var ultimocicloms = 0L
        /**
         * Read at each reschedule, so a change applies from the next tick.
         */
        @Volatile var intervallocicloms = 30_000L

        // The service counts as responsive if running and the last heartbeat
        // is no older than max(90 s, three intervals).
        fun serviziorispondentefnz(): Boolean {
            if (!inesecuzione) return false
            // Zero means no timestamp has been recorded yet, which counts as responsive.
            if (ultimocicloms == 0L) return true
            // With the default 30 s interval the threshold is 90 s; with a 60 s interval it
            // becomes 180 s.
            val soglia = maxOf(90_000L, intervallocicloms * 3L)
            return SystemClock.elapsedRealtime() - ultimocicloms <= soglia
        }
    }
}
