/*
 * Collects nearby Bluetooth LE devices and reports adapter state: avviascanfnz clears the list and
 * starts a scan, the callback adds each new "name|address" entry, and fermascanfnz stops the scan
 * and returns a snapshot.
 */
package it.dortalin.smarthome

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context

class BluetoothModulo(private val contesto: Context) {
    private var scanner: BluetoothLeScanner? = null
    private val trovati = mutableListOf<String>()
    private val richiamoscanfnz = object : ScanCallback() {
        override fun onScanResult(tipo: Int, risultato: ScanResult?) {
            risultato?.device?.let { d ->
                val voce = "${d.name ?: "sconosciuto"}|${d.address}"
                // Duplicates are checked on the whole string, so a device whose name changes
                // between results is listed twice.
                if (!trovati.contains(voce)) trovati.add(voce)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun avviascanfnz() {
        val adapter = (contesto.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter
        scanner = adapter?.bluetoothLeScanner
        trovati.clear()
        // With no adapter the scanner stays null, no scan starts, and fermascanfnz returns an
        // empty list.
        scanner?.startScan(richiamoscanfnz)
    }

    @SuppressLint("MissingPermission")
    fun fermascanfnz(): List<String> {
        scanner?.stopScan(richiamoscanfnz)
        // A copy is returned, so later callbacks never alter the caller's list.
        return trovati.toList()
    }

    fun statofnz(): String {
        val manager = contesto.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager
        // "assente" covers both a missing manager and a missing adapter.
        val adapter = manager?.adapter ?: return "assente"
        return if (adapter.isEnabled) "acceso" else "spento"
    }

    fun commissioningwififnz(ssid: String, password: String): Boolean {
        return false
    }
}
