package cz.jalmevel.et_kutils

/**
 * What a widget uses when it sets nothing itself: paddings in pixels and colour resources.
 */
object Defaults {
    /**
     * Getters, re-evaluated with the current density on each read.
     */
    val paddingLeft: Int get() = 16.dp
    val paddingTop: Int get() = 8.dp
    val paddingRight: Int get() = 16.dp
    val paddingBottom: Int get() = 8.dp
    /**
     * Resource ids, not colour values.
     */
    val backgroundColor: Int = android.R.color.transparent
    val textColor: Int = R.color.black
}
