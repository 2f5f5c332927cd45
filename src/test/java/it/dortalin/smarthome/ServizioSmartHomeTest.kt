/*
 * Tests ServizioSmartHome under Robolectric. The activity asks for the service, and the fields
 * then create and start that service once per test. The tests check its ongoing foreground
 * notification and its heartbeat on the main looper. They also check the rule that judges the
 * service responsive from the last heartbeat time. Finally they cover what destroy does, which
 * depends on whether the closing signal of SegnaleRiapertura was sent: without it, the service is
 * started again.
 */
package it.dortalin.smarthome

import android.app.Notification
import android.app.Service
import android.os.Looper
import android.os.SystemClock
import it.dortalin.smarthome.MainActivityTest.Companion.pulsanti
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServizioSmartHomeTest {
    private val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val applicazione = shadowOf(attivita.application)

    // The host's part: creates and starts the service that the activity asked for.
    private val servizio = Robolectric.buildService(ServizioSmartHome::class.java, applicazione.nextStartedService)
        .create().startCommand(0, 1)

    @Test
    fun servizioInPrimoPianoConBattitoERegolaDiRisposta() {
        val notifica = shadowOf(servizio.get()).lastForegroundNotification
        assertEquals("SmartHome attiva", notifica.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("smarthome_servizio", notifica.channelId)
        assertTrue(notifica.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Every later start command returns START_STICKY.
        assertEquals(Service.START_STICKY, servizio.get().onStartCommand(null, 0, 2))

        val prima = ServizioSmartHome.ultimocicloms
        // Idling one interval moves ultimocicloms forward by exactly that interval, so each
        // heartbeat records the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServizioSmartHome.intervallocicloms))
        assertEquals(prima + ServizioSmartHome.intervallocicloms, ServizioSmartHome.ultimocicloms)
        assertTrue(ServizioSmartHome.serviziorispondentefnz())

        // The limit depends on intervallocicloms: a heartbeat 90_001 ms old counts as stale at
        // 30_000 but not at 60_000.
        ServizioSmartHome.ultimocicloms = SystemClock.elapsedRealtime() - 90_001L
        assertFalse(ServizioSmartHome.serviziorispondentefnz())
        ServizioSmartHome.intervallocicloms = 60_000L
        assertTrue(ServizioSmartHome.serviziorispondentefnz())
        ServizioSmartHome.intervallocicloms = 30_000L
        servizio.destroy()
        // After destroy the service is not responsive, whatever the timestamps say.
        assertFalse(ServizioSmartHome.serviziorispondentefnz())
    }

    @Test
    fun interrompiServizioFermaESenzaRiapertura() {
        // "Interrompi servizio" stops the service and finishes the activity. The destroy that
        // follows must not start it again, because the closing signal was sent.
        pulsanti(attivita)[1].performClick()
        assertEquals(ServizioSmartHome::class.java.name, applicazione.nextStoppedService.component?.className)
        servizio.destroy()
        assertTrue(attivita.isFinishing)
        assertFalse(ServizioSmartHome.inesecuzione)
        assertNull(applicazione.nextStartedService)
    }

    @Test
    fun servizioDistruttoSenzaSegnaleDiChiusuraVieneRiaperto() {
        servizio.destroy()
        // Without the closing signal, destroy makes SegnaleRiapertura start the service again in
        // the foreground.
        assertEquals(ServizioSmartHome::class.java.name, applicazione.nextStartedService.component?.className)
    }
}
