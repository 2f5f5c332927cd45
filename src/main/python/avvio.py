"""Backend locale di SmartHome: serve su 127.0.0.1 l'interfaccia e le API usate dall'app."""
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORTA = 8765
TOKEN = secrets.token_hex(16)
dispositivi = []
_avvio = threading.Lock()
_server = None


def portafnz():
    return PORTA


class _Gestore(BaseHTTPRequestHandler):
    def _rispondi(self, codice, corpo, tipo="application/json"):
        dati = corpo.encode("utf-8")
        self.send_response(codice)
        self.send_header("Content-Type", tipo + "; charset=utf-8")
        self.send_header("Content-Length", str(len(dati)))
        self.end_headers()
        self.wfile.write(dati)

    def do_GET(self):
        if self.path == "/":
            with open(os.path.join(os.path.dirname(__file__), "interfaccia.html"), encoding="utf-8") as pagina:
                self._rispondi(200, pagina.read(), "text/html")
        elif self.path == "/sistema/token":
            self._rispondi(200, json.dumps({"token": TOKEN}))
        elif self.path == "/discovery/bluetooth":
            self._rispondi(200, json.dumps(dispositivi))
        else:
            self._rispondi(404, json.dumps({"errore": "non trovato"}))

    def do_POST(self):
        if self.path != "/discovery/bluetooth":
            self._rispondi(404, json.dumps({"errore": "non trovato"}))
        elif self.headers.get("Authorization") != "Bearer " + TOKEN:
            self._rispondi(401, json.dumps({"errore": "token non valido"}))
        else:
            lunghezza = int(self.headers.get("Content-Length", 0))
            elenco = json.loads(self.rfile.read(lunghezza) or b"[]")
            dispositivi[:] = [{"id": d["id"], "nome": d["nome"]} for d in elenco]
            self._rispondi(200, json.dumps({"ricevuti": len(dispositivi)}))


def avviabackendfnz():
    """Serve finche' il processo vive; ritorna subito se questo interprete serve gia'."""
    global _server
    with _avvio:
        if _server is not None:
            return
        _server = ThreadingHTTPServer(("127.0.0.1", PORTA), _Gestore)
    _server.serve_forever()
