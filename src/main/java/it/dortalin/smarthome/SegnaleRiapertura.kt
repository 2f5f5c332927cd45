package it.dortalin.smarthome

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Segnale di riapertura: un servizio distrutto senza il segnale di chiusura viene riavviato
 * in primo piano; dopo inviachiusurafnz non lo e' piu'.
 */
object SegnaleRiapertura {
    private var contestoapp: Context? = null
    @Volatile private var chiusurarichiesta = false

    // Called when the service is created: a closing signal sent before is forgotten.
    fun avviafnz(contesto: Context) {
        contestoapp = contesto.applicationContext
        chiusurarichiesta = false
    }

    fun inviachiusurafnz(contesto: Context) {
        contestoapp = contesto.applicationContext
        chiusurarichiesta = true
    }

    // Called when the service is destroyed.
    fun fermafnz() {
        val contesto = contestoapp ?: return
        if (!chiusurarichiesta) {
            ContextCompat.startForegroundService(contesto, Intent(contesto, ServizioSmartHome::class.java))
        }
    }
}
