@file:JvmName("DimenUtilsKt")

package cz.jalmevel.cityguide.utils

/**
 * Ignores the receiver; it only makes the lookup callable from any object.
 */
fun Any.etDimen(res: Int): Float {
    return DimenUtils.get(res)
}
