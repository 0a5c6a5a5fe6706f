/*
 * Reads a resource value as a float through a TypedValue, following resource references first.
 */
package cz.jalmevel.cityguide.utils

import android.util.TypedValue
import cz.jalmevel.et_kutils.appContext

class Floats {
    companion object {

        fun get(res: Int): Float {
            val tv = TypedValue()
            appContext.resources.getValue(res, tv, true);
            return tv.float
        }

    }
}
