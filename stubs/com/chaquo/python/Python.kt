// Stand-in for Chaquopy's Python class (stubs/, not the real runtime): Chaquopy needs its native Android
// runtime, which no registry serves for a JVM. This one runs the app's own modules from src/main/python
// in one python3 process per started Python; calls from several threads run at once and each blocks
// until its function returns. The process ends with the JVM, when its standard input closes.
package com.chaquo.python

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class Python private constructor(processo: Process) {
    abstract class Platform

    private val richieste = processo.outputStream.bufferedWriter()
    private val attese = ConcurrentHashMap<Long, CompletableFuture<Any?>>()
    private val contatore = AtomicLong()

    init {
        Thread {
            processo.inputStream.bufferedReader().forEachLine { riga ->
                val risposta = JSONObject(riga)
                val futuro = attese.remove(risposta.getLong("id")) ?: return@forEachLine
                if (risposta.has("errore")) futuro.completeExceptionally(RuntimeException(risposta.getString("errore")))
                else futuro.complete(risposta.opt("risultato"))
            }
        }.apply { isDaemon = true; start() }
    }

    fun getModule(nome: String): PyObject = PyObject(this, nome, null)

    internal fun chiamafnz(modulo: String, funzione: String, argomenti: Array<out Any?>): Any? {
        val id = contatore.incrementAndGet()
        val futuro = CompletableFuture<Any?>().also { attese[id] = it }
        val richiesta = JSONObject().put("id", id).put("modulo", modulo).put("funzione", funzione)
            .put("argomenti", JSONArray(argomenti))
        synchronized(richieste) {
            richieste.write(richiesta.toString())
            richieste.newLine()
            richieste.flush()
        }
        return try {
            futuro.get()
        } catch (errore: ExecutionException) {
            throw errore.cause ?: errore
        }
    }

    companion object {
        private val PONTE = """
import importlib, json, os, sys, threading
sys.path.insert(0, sys.argv[1])
risposte = os.fdopen(os.dup(1), "w")
os.dup2(2, 1)
sys.stdout = sys.stderr
blocco = threading.Lock()
def esegui(r):
    try:
        f = getattr(importlib.import_module(r["modulo"]), r["funzione"])
        risposta = json.dumps({"id": r["id"], "risultato": f(*r["argomenti"])})
    except BaseException as e:
        risposta = json.dumps({"id": r["id"], "errore": type(e).__name__ + ": " + str(e)})
    with blocco:
        risposte.write(risposta + "\n")
        risposte.flush()
for riga in sys.stdin:
    threading.Thread(target=esegui, args=(json.loads(riga),), daemon=True).start()
os._exit(0)
"""
        @Volatile private var istanza: Python? = null

        @JvmStatic fun isStarted(): Boolean = istanza != null

        @JvmStatic @Synchronized fun start(piattaforma: Platform) {
            if (istanza != null) throw IllegalStateException("Python already started")
            istanza = Python(
                ProcessBuilder("python3", "-c", PONTE, File("src/main/python").absolutePath)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            )
        }

        @JvmStatic fun getInstance(): Python = istanza ?: throw IllegalStateException("Python is not started")
    }
}
