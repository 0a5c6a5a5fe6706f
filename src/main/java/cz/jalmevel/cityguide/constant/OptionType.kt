package cz.jalmevel.cityguide.constant

/**
 * Type codes of a control's options.
 */
enum class OptionType(val value: Int) {
    /** Opens a new group of filter values; the values of a group are alternatives. */
    SECOND_LEVEL_FILTER(1),
    /** A filter value; values not yet seen are reported as new. */
    THIRD_LEVEL_FILTER(2),
    /** A map style to switch to. */
    MAPBOX_STYLE_URL(3)
}
