/*
 * Tests MainActivity's startup, error pages, crash report and exit button, and holds helpers that
 * the other test classes import. The content root is a LinearLayout: child 0 is the WebView (or,
 * after a crash, a ScrollView with the report), and child 1 is a row of buttons. The backend
 * starts asynchronously, so attendifnz polls by running the main looper until the page has loaded.
 */
package it.dortalin.smarthome

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.chaquo.python.Python
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun avvioCaricaLInterfacciaDelBackend() {
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = visualeweb(attivita)
        attendifnz { shadowOf(web).lastLoadedUrl != null }
        val porta = Python.getInstance().getModule("avvio").callAttr("portafnz").toInt()
        assertEquals("http://127.0.0.1:$porta", shadowOf(web).lastLoadedUrl)
        assertTrue(java.net.URL(shadowOf(web).lastLoadedUrl).readText().contains("function bluetoothcompletatofnz"))
        assertTrue(shadowOf(web).getJavascriptInterface("SmartHomeAndroid") is MainActivity.PonteAndroid)
        assertEquals(listOf("Esci", "Interrompi servizio"), pulsanti(attivita).map { it.text.toString() })
        // Startup also asks for the foreground service to start.
        assertEquals(ServizioSmartHome::class.java.name, shadowOf(attivita.application).nextStartedService.component?.className)
    }

    @Test
    fun erroreDelFramePrincipaleMostraLaPaginaDiAvvioNonRiuscito() {
        val web = visualeweb(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The proxy answers true only to isForMainFrame and null to every other method, which is
        // all the error handler needs here.
        val richiesta = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, metodo, _ ->
            if (metodo.name == "isForMainFrame") true else null
        } as WebResourceRequest
        // A main-frame connection error replaces the page with locally loaded HTML containing
        // "Avvio non riuscito".
        shadowOf(web).webViewClient.onReceivedError(web, richiesta, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        assertTrue(shadowOf(web).lastLoadData.data.contains("Avvio non riuscito"))
    }

    @Test
    fun erroreNonGestitoMostraIlReportESalvaIlFile() {
        val passati = mutableListOf<Thread>()
        // This handler is installed before the activity is created, so it becomes the previous
        // handler that the activity's own handler passes errors on to.
        Thread.setDefaultUncaughtExceptionHandler { filo, _ -> passati.add(filo) }
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A crash on a background thread is shown and saved but not passed on, so passati stays
        // empty.
        Thread { throw IllegalStateException("guasto di prova") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        // The report sits in a TextView inside a ScrollView that has taken the WebView's place as
        // the root's first child.
        val report = ((radice(attivita).getChildAt(0) as ScrollView).getChildAt(0) as TextView).text.toString()
        assertTrue(report.startsWith("Crash thread secondario") && report.contains("guasto di prova"))
        assertEquals(report, File(attivita.getExternalFilesDir(null), "crash_smarthomenaso.txt").readText())
        assertTrue(passati.isEmpty())
        // On the main thread the looper is gone, so the error goes on to the previous handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, IllegalStateException("guasto"))
        assertEquals(listOf(Looper.getMainLooper().thread), passati)
    }

    @Test
    fun esciChiudeLAttivitaMaNonIlServizio() {
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pulsanti(attivita)[0].performClick()
        assertTrue(attivita.isFinishing)
        // Esci only finishes the activity; no request to stop the service is made.
        assertNull(shadowOf(attivita.application).nextStoppedService)
    }

    companion object {
        /**
         * The first child of android.R.id.content is the layout that the activity set as its
         * content.
         */
        fun radice(attivita: Activity) = attivita.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

        fun visualeweb(attivita: Activity) = radice(attivita).getChildAt(0) as WebView

        fun pulsanti(attivita: Activity): List<Button> {
            val riga = radice(attivita).getChildAt(1) as LinearLayout
            return (0 until riga.childCount).map { riga.getChildAt(it) as Button }
        }

        /** Runs the main looper until the condition holds, as the Android host does. */
        fun attendifnz(condizione: () -> Boolean) {
            // Fails with IllegalStateException from check if the condition is not met within 40 s.
            val traguardo = System.currentTimeMillis() + 40_000
            while (!condizione()) {
                check(System.currentTimeMillis() < traguardo) { "condition not met within 40 s" }
                // The short sleep lets backend and Python threads progress; idle then runs
                // whatever they posted to the main looper.
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
