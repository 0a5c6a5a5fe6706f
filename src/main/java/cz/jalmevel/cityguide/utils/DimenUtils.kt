/*
 * Reads a float resource through the application context with references resolved. etDimen lets
 * any object call it, whatever the receiver is.
 */
@file:JvmName("DimenUtilsKt")

package cz.jalmevel.cityguide.utils

import android.util.TypedValue
import cz.jalmevel.et_kutils.appContext

class DimenUtils {

    companion object {

        fun get(res: Int): Float {
            val value = TypedValue()
            appContext.resources.getValue( res, value, true )
            return value.getFloat()
        }
    }
}

fun Any.etDimen(res: Int): Float {
    return DimenUtils.get(res)
}
