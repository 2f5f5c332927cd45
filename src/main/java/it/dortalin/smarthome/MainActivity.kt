package it.dortalin.smarthome

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File

/**
 * Activity principale: avvia il servizio in primo piano e il backend Python via Chaquopy,
 * poi mostra in una WebView l'interfaccia servita dal backend locale.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var visualeweb: WebView

    private var portabackend: Int = 0
    private var threadbackend: Thread? = null
    private var modulobluetooth: BluetoothModulo? = null
    /**
     * The request code links requestPermissions to the check in onRequestPermissionsResult.
     */
    private val glocodicepermessibt = 4711
    private val gloduratascanbluetoothmillis = 8000L

    override fun onCreate(statosalvato: Bundle?) {
        super.onCreate(statosalvato)

        // Gli errori non gestiti dei thread secondari vengono mostrati a schermo
        // invece di chiudere l'app senza spiegazioni.
        // This handler is process-wide, so it replaces the default for every thread. It replaces
        // the content view with the error report. On the main thread the looper has stopped, so
        // the report can't show: the error then goes on to the previous handler, which ends the app.
        val gestorepredefinito = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { filo, errore ->
            runOnUiThread { mostraerrorefnz("Crash thread secondario", errore) }
            if (filo === Looper.getMainLooper().thread) gestorepredefinito?.uncaughtException(filo, errore)
        }

        try {
            avviacontenutofnz()
        } catch (errore: Throwable) {
            mostraerrorefnz("Errore avvio app", errore)
        }
    }

    private fun avviacontenutofnz() {
        ContextCompat.startForegroundService(this, Intent(this, ServizioSmartHome::class.java))

        // Backend Python avviato con Chaquopy in un thread daemon.
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(this))
        }
        val avvio = Python.getInstance().getModule("avvio")
        // As a daemon thread, the backend does not keep the process from exiting.
        threadbackend = Thread { avvio.callAttr("avviabackendfnz") }.apply { isDaemon = true; start() }
        // The port is read right after the backend thread starts, without waiting for it to
        // listen. Readiness is checked later by the polling in caricainterfacciafnz.
        portabackend = avvio.callAttr("portafnz").toInt()

        modulobluetooth = BluetoothModulo(this)

        // WebView che mostra l'interfaccia servita dal backend locale.
        visualeweb = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // "SmartHomeAndroid" is the name the page's JavaScript uses to call PonteAndroid.
            addJavascriptInterface(PonteAndroid(), "SmartHomeAndroid")
            webViewClient = object : WebViewClient() {
                // Se la pagina principale non carica, mostrare un avviso invece di
                // lasciare la WebView bianca senza reazione.
                override fun onReceivedError(
                    vista: WebView,
                    richiesta: WebResourceRequest,
                    errore: WebResourceError,
                ) {
                    // Only main-frame errors replace the page. Failed subresources leave the
                    // loaded interface in place.
                    if (richiesta.isForMainFrame) mostrapaginaerrorewebfnz()
                }
            }
        }

        setContentView(costruiscivistaconpulsantifnz())
        caricainterfacciafnz(portabackend)
    }

    private fun mostraerrorefnz(titolo: String, errore: Throwable) {
        val traccia = java.io.StringWriter().also { errore.printStackTrace(java.io.PrintWriter(it)) }
        val messaggio = "$titolo\n\n$traccia"
        // Scrive il report anche sulla memoria esterna privata dell'app.
        try {
            // getExternalFilesDir can return null, and then no file is written. Any write failure
            // is ignored so the on-screen report still appears. Each crash overwrites the previous
            // file.
            getExternalFilesDir(null)?.let { File(it, "crash_smarthomenaso.txt").writeText(messaggio) }
        } catch (_: Throwable) {
        }
        val contesto = this
        setContentView(
            LinearLayout(contesto).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.TOP
                addView(
                    ScrollView(contesto).apply {
                        addView(
                            TextView(contesto).apply {
                                text = messaggio
                                setTextIsSelectable(true)
                                setPadding(24, 24, 24, 24)
                                textSize = 12f
                            }
                        )
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                )
            }
        )
    }

    private fun costruiscivistaconpulsantifnz(): LinearLayout {
        val contesto = this
        return LinearLayout(contesto).apply {
            orientation = LinearLayout.VERTICAL

            addView(
                visualeweb,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            )

            addView(
                LinearLayout(contesto).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        Button(contesto).apply {
                            text = "Esci"
                            setOnClickListener { finish() }
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    addView(
                        Button(contesto).apply {
                            text = "Interrompi servizio"
                            setOnClickListener {
                                // The closing signal is sent before the service is stopped.
                                // finishAffinity then closes every activity in the task.
                                SegnaleRiapertura.inviachiusurafnz(contesto)
                                stopService(Intent(contesto, ServizioSmartHome::class.java))
                                finishAffinity()
                            }
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    private fun caricainterfacciafnz(porta: Int) {
        val indirizzo = "http://127.0.0.1:$porta"
        // Il backend puo' impiegare qualche secondo ad accettare connessioni: si prova
        // a connettersi alla porta per un massimo di 30 secondi prima di caricare
        // l'interfaccia, altrimenti si mostra una pagina di errore leggibile.
        Thread {
            // Each failed attempt costs up to 500 ms of connect timeout plus 300 ms of sleep.
            // Within 30 s that gives at least about 37 attempts, or about 100 if connections are
            // refused at once.
            val traguardo = System.currentTimeMillis() + 30_000L
            var pronto = false
            while (System.currentTimeMillis() < traguardo) {
                val riuscito = runCatching {
                    java.net.Socket().use { it.connect(java.net.InetSocketAddress("127.0.0.1", porta), 500) }
                    true
                }.getOrElse { false }
                if (riuscito) {
                    pronto = true
                    break
                }
                try {
                    Thread.sleep(300)
                } catch (_: InterruptedException) {
                    break
                }
            }
            runOnUiThread {
                // The WebView must be touched on the UI thread, so loading happens here and not in
                // the polling thread.
                if (pronto) visualeweb.loadUrl(indirizzo) else mostrapaginaerrorewebfnz()
            }
        }.apply { isDaemon = true; start() }
    }

    private fun mostrapaginaerrorewebfnz() {
        visualeweb.loadData(
            "<html><body style='font-family:sans-serif;padding:24px'>" +
                "<h3>Avvio non riuscito</h3>" +
                "<p>Il servizio locale non ha risposto entro il tempo previsto. " +
                "Riaprire l'app o riavviare il dispositivo.</p></body></html>",
            "text/html",
            "utf-8",
        )
    }

    private fun permessibluetoothfnz(): Array<String> {
        // From API 31, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier
        // versions need fine location to scan.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun permessibluetoothconcessifnz(): Boolean = permessibluetoothfnz().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun avviascansionebluetoothfnz() {
        if (!permessibluetoothconcessifnz()) {
            ActivityCompat.requestPermissions(this, permessibluetoothfnz(), glocodicepermessibt)
            return
        }
        eseguiscansionebluetoothfnz()
    }

    override fun onRequestPermissionsResult(
        codice: Int,
        permessi: Array<out String>,
        esiti: IntArray,
    ) {
        super.onRequestPermissionsResult(codice, permessi, esiti)
        if (codice != glocodicepermessibt) return
        // An empty result array means the request was cancelled, and it is treated like a denial.
        if (esiti.isEmpty() || esiti.any { it != PackageManager.PERMISSION_GRANTED }) {
            // Permesso negato o annullato: niente scansione, segnale immediato al frontend.
            notificabluetoothjsfnz(0)
            return
        }
        eseguiscansionebluetoothfnz()
    }

    private fun eseguiscansionebluetoothfnz() {
        val modulo = modulobluetooth ?: return
        try {
            modulo.avviascanfnz()
        } catch (_: Throwable) {
            // Scansione non avviabile: si notifica subito il frontend.
            notificabluetoothjsfnz(0)
            return
        }
        // The delayed task runs on the UI thread after gloduratascanbluetoothmillis (8000 ms). If
        // fermascanfnz fails, the list is empty, so the frontend is still notified with 0.
        visualeweb.postDelayed(
            {
                val trovati = runCatching { modulo.fermascanfnz() }.getOrElse { emptyList<String>() }
                inviabluetoothalbackendfnz(trovati)
            },
            gloduratascanbluetoothmillis,
        )
    }

    /**
     * Invia al backend locale i dispositivi trovati (voci "nome|id") e poi notifica
     * il frontend con il loro numero.
     */
    private fun inviabluetoothalbackendfnz(trovati: List<String>) {
        Thread {
            val dispositivi = org.json.JSONArray()
            for (voce in trovati) {
                // limit = 2 keeps any further "|" inside the id. "Lamp|AA:BB" gives nome "Lamp"
                // and id "AA:BB". "|AA:BB" gives nome "sconosciuto". An entry without "|" becomes
                // both nome and id.
                val parti = voce.split("|", limit = 2)
                val nome = if (parti.isNotEmpty() && parti[0].isNotEmpty()) parti[0] else "sconosciuto"
                val indirizzo = if (parti.size > 1) parti[1] else voce
                dispositivi.put(org.json.JSONObject().put("id", indirizzo).put("nome", nome))
            }
            val esito = runCatching {
                // If the token is empty, the Authorization header is left out (see the check on
                // the header below).
                val token = leggitokenlocalefnz()
                val connessione = (java.net.URL("http://127.0.0.1:$portabackend/discovery/bluetooth")
                    .openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
                }
                connessione.outputStream.use { it.write(dispositivi.toString().toByteArray(Charsets.UTF_8)) }
                // getOrThrow rethrows any read failure, so the outer runCatching fails whenever
                // the response cannot be read. Reading the input stream is also what sends the
                // POST and waits for the reply.
                runCatching { connessione.inputStream.use { it.readBytes() } }.getOrThrow()
                runCatching { connessione.disconnect() }
            }
            if (esito.isFailure) {
                // Anche se l'invio non riesce, il frontend viene comunque notificato.
                notificabluetoothjsfnz(trovati.size)
                return@Thread
            }
            notificabluetoothjsfnz(trovati.size)
        }.apply { isDaemon = true; start() }
    }

    /** Legge dal backend locale il token di sessione; stringa vuota se non disponibile. */
    private fun leggitokenlocalefnz(): String {
        val connessione = runCatching {
            (java.net.URL("http://127.0.0.1:$portabackend/sistema/token").openConnection() as java.net.HttpURLConnection)
                .apply { requestMethod = "GET" }
        }.getOrElse { return "" }
        // Any failure to reach or read the endpoint yields an empty token rather than an
        // exception.
        val testo = runCatching { connessione.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } }.getOrElse { return "" }
        return runCatching {
            connessione.disconnect()
            org.json.JSONObject(testo).optString("token", "")
        }.getOrDefault("")
    }

    private fun notificabluetoothjsfnz(numero: Int) {
        runOnUiThread {
            // The page must define bluetoothcompletatofnz globally. It receives the device count,
            // or 0 on failure or denial.
            visualeweb.evaluateJavascript("bluetoothcompletatofnz($numero)", null)
        }
    }

    // Il servizio non viene fermato qui: si ferma dal pulsante "Interrompi servizio".
    override fun onDestroy() {
        super.onDestroy()
    }

    /** Ponte JavaScript <-> Android esposto alla WebView come "SmartHomeAndroid". */
    inner class PonteAndroid {
        @android.webkit.JavascriptInterface
        fun scansionaBluetooth() {
            // JavascriptInterface methods run on a WebView background thread, so the scan and any
            // permission request are moved to the UI thread.
            runOnUiThread { avviascansionebluetoothfnz() }
        }

        @android.webkit.JavascriptInterface
        fun statoBluetooth(): String {
            // Runs on the WebView bridge thread. Returns "assente" until modulobluetooth has been
            // created.
            return modulobluetooth?.statofnz() ?: "assente"
        }

        /** Salva il log passato dal frontend in un file sotto memoria esterna privata. */
        @android.webkit.JavascriptInterface
        fun salvaLog(contenuto: String) {
            try {
                val cartella = getExternalFilesDir(null)
                // Each save overwrites the previous log file.
                val file = File(cartella, "log_smarthomenaso.json")
                file.writeText(contenuto)
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Log salvato in: ${file.absolutePath}", Toast.LENGTH_LONG).show()
                }
            } catch (errore: Throwable) {
                runOnUiThread { Toast.makeText(this@MainActivity, "Salvataggio log non riuscito.", Toast.LENGTH_LONG).show() }
            }
        }

        /** Apre il foglio standard di condivisione di Android con il log come testo. */
        @android.webkit.JavascriptInterface
        fun condividiLog(contenuto: String) {
            try {
                val intento = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Log SmartHome")
                    putExtra(Intent.EXTRA_TEXT, contenuto)
                }
                runOnUiThread { startActivity(Intent.createChooser(intento, "Condividi log")) }
            } catch (errore: Throwable) {
                runOnUiThread { Toast.makeText(this@MainActivity, "Condivisione non riuscita.", Toast.LENGTH_LONG).show() }
            }
        }
    }
}
