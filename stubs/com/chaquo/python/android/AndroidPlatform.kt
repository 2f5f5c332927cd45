// Stand-in for Chaquopy's AndroidPlatform (stubs/, see ../Python.kt): the app hands it to Python.start.
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

class AndroidPlatform(contesto: Context) : Python.Platform()
