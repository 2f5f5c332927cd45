/*
 * Tests the calls that the page's JavaScript bridge makes for Bluetooth, under Robolectric. Each
 * test builds MainActivity, takes its WebView and the bridge object registered as
 * "SmartHomeAndroid", and drives the shadow Bluetooth adapter and LE scanner. Scan results go
 * through the scanner's single registered callback. The main looper is then advanced until the
 * scan ends. Results are checked on both sides: the JavaScript the page was told to run and the
 * JSON the local backend serves at /discovery/bluetooth.
 */
package it.dortalin.smarthome

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import it.dortalin.smarthome.MainActivityTest.Companion.attendifnz
import it.dortalin.smarthome.MainActivityTest.Companion.visualeweb
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = visualeweb(attivita)
    private val ponte = shadowOf(web).getJavascriptInterface("SmartHomeAndroid") as MainActivity.PonteAndroid
    private val adapter = (attivita.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val permessi = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun backend(percorso: String) = URL(shadowOf(web).lastLoadedUrl + percorso).openConnection() as HttpURLConnection

    private fun leggifnz(percorso: String) = backend(percorso).inputStream.reader().readText()

    @Test
    fun scansioneInviaIDispositiviAlBackendEAvvisaLaPagina() {
        // The bridge sends the found devices to the backend, so the backend's page must be loaded
        // before scanning.
        attendifnz { shadowOf(web).lastLoadedUrl != null }
        // With both permissions already granted, scansionaBluetooth starts the scan at once
        // instead of asking for them, as the denied case below does.
        shadowOf(attivita.application).grantPermissions(*permessi)
        ponte.scansionaBluetooth()
        val lampada = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Lampada") }
        val anonimo = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // single() fails the test if the bridge registered no scan callback or more than one.
        val richiamo = scanner.scanCallbacks.single()
        // Lampada is reported twice, yet the backend keeps two entries and the page gets 2.
        // Repeats of one address are therefore merged, and the unnamed device is stored as
        // "sconosciuto".
        for (dispositivo in listOf(lampada, anonimo, lampada)) {
            richiamo.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dispositivo, null, -50, 0L))
        }
        // After 8 s on the main looper the scan has ended by itself: the page receives the count
        // and no scan stays active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000))
        // The page may be told after work on another thread, so this polls instead of checking at
        // once.
        attendifnz { shadowOf(web).lastEvaluatedJavascript != null }
        assertEquals("bluetoothcompletatofnz(2)", shadowOf(web).lastEvaluatedJavascript)
        val tenuti = JSONArray(leggifnz("/discovery/bluetooth"))
        assertEquals(
            "[{\"id\":\"AA:BB:CC:DD:EE:01\",\"nome\":\"Lampada\"},{\"id\":\"AA:BB:CC:DD:EE:02\",\"nome\":\"sconosciuto\"}]",
            tenuti.toString(),
        )
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun permessoNegatoRispondeZeroSenzaScansione() {
        // No permission is granted here, so the bridge asks for both, using request code 4711.
        ponte.scansionaBluetooth()
        val richiesta = shadowOf(attivita).lastRequestedPermission
        assertEquals(4711, richiesta.requestCode)
        assertArrayEquals(permessi, richiesta.requestedPermissions)
        // Answering that same code with both denied makes the bridge report 0 to the page and
        // never start a scan.
        attivita.onRequestPermissionsResult(4711, permessi, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("bluetoothcompletatofnz(0)", shadowOf(web).lastEvaluatedJavascript)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun statoDelBluetooth() {
        shadowOf(adapter).setEnabled(true)
        assertEquals("acceso", ponte.statoBluetooth())
        shadowOf(adapter).setEnabled(false)
        assertEquals("spento", ponte.statoBluetooth())
    }

    @Test
    fun ilBackendRifiutaIDispositiviSenzaToken() {
        attendifnz { shadowOf(web).lastLoadedUrl != null }
        val prima = leggifnz("/discovery/bluetooth")
        val invio = backend("/discovery/bluetooth").apply {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("[{\"id\":\"FF:FF\",\"nome\":\"Intruso\"}]".toByteArray()) }
        }
        assertEquals(401, invio.responseCode)
        assertEquals(prima, leggifnz("/discovery/bluetooth"))
        assertTrue(JSONObject(leggifnz("/sistema/token")).getString("token").isNotEmpty())
    }
}
