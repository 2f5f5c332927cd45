// The README's start: does the Android host's part under Robolectric (launches MainActivity, creates the
// service that it asked for, runs the main looper) and prints what the screen holds.
// -Dsecondi=N keeps the backend serving N more seconds, for a browser or curl.
package it.dortalin.smarthome

import android.app.Notification
import android.os.Looper
import it.dortalin.smarthome.MainActivityTest.Companion.attendifnz
import it.dortalin.smarthome.MainActivityTest.Companion.pulsanti
import it.dortalin.smarthome.MainActivityTest.Companion.visualeweb
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Esempio {
    @Test
    fun avvia() {
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val servizio = Robolectric.buildService(ServizioSmartHome::class.java, shadowOf(attivita.application).nextStartedService)
            .create().startCommand(0, 1).get()
        val web = shadowOf(visualeweb(attivita))
        attendifnz { web.lastLoadedUrl != null || web.lastLoadData != null }
        println("WebView: " + (web.lastLoadedUrl ?: web.lastLoadData.data))
        println("Pulsanti: " + pulsanti(attivita).joinToString(" | ") { it.text })
        val notifica = shadowOf(servizio).lastForegroundNotification.extras
        println("Notifica: " + notifica.getString(Notification.EXTRA_TITLE) + " - " + notifica.getString(Notification.EXTRA_TEXT))
        val traguardo = System.currentTimeMillis() + 1000L * (System.getProperty("secondi") ?: "0").toLong()
        while (System.currentTimeMillis() < traguardo) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
