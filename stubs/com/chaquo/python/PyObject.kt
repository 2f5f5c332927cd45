// Stand-in for Chaquopy's PyObject (stubs/, see Python.kt): a Python module, or a value that a call returned.
package com.chaquo.python

class PyObject internal constructor(private val python: Python, private val modulo: String?, private val valore: Any?) {
    fun callAttr(nome: String, vararg argomenti: Any?): PyObject =
        PyObject(python, null, python.chiamafnz(modulo ?: throw UnsupportedOperationException(nome), nome, argomenti))

    fun toInt(): Int = (valore as Number).toInt()
}
