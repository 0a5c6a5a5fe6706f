package cz.jalmevel.et_kutils

/** Date patterns for [java.text.SimpleDateFormat] (see Date.toString(format)). */
object FormatterUtils {
    /** e.g. 05.3.2021 */
    const val FMT_DD_M_YYYY = "dd.M.yyyy"
}
