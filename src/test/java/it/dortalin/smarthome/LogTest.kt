/*
 * Tests the bridge's log functions. salvaLog replaces log_smarthomenaso.json in the app's external
 * files directory and confirms with a toast; condividiLog opens a share chooser wrapping a
 * plain-text send.
 */
package it.dortalin.smarthome

import android.content.Intent
import it.dortalin.smarthome.MainActivityTest.Companion.visualeweb
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val ponte = shadowOf(visualeweb(attivita)).getJavascriptInterface("SmartHomeAndroid") as MainActivity.PonteAndroid
    private val file = File(attivita.getExternalFilesDir(null), "log_smarthomenaso.json")

    @Test
    fun salvaLogScriveIlFileEAvvisa() {
        // The old content is longer than the new one, so trailing old text would show up if the
        // file were not replaced whole.
        file.writeText("vecchio log, piu' lungo del nuovo")
        ponte.salvaLog("[{\"azione\":\"scansione\"}]")
        assertEquals("[{\"azione\":\"scansione\"}]", file.readText())
        assertEquals("Log salvato in: ${file.absolutePath}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun salvaLogNonRiuscitoAvvisa() {
        // A directory at the file's path makes the write fail, which must end in the failure toast
        // and not an exception.
        file.mkdirs()
        ponte.salvaLog("[]")
        assertEquals("Salvataggio log non riuscito.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun condividiLogApreIlSelettore() {
        ponte.condividiLog("registro")
        val selettore = shadowOf(attivita).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selettore.action)
        assertEquals("Condividi log", selettore.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser carries the actual ACTION_SEND intent as its EXTRA_INTENT extra.
        @Suppress("DEPRECATION") val invio = selettore.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, invio.action)
        assertEquals("text/plain", invio.type)
        assertEquals("Log SmartHome", invio.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("registro", invio.getStringExtra(Intent.EXTRA_TEXT))
    }
}
