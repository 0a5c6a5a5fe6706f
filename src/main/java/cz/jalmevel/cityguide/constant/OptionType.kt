package cz.jalmevel.cityguide.constant

/**
 * Type codes of a control's options.
 */
enum class OptionType(val value: Int) {
    /** A filter value; it starts a group that the third-level values after it join. */
    SECOND_LEVEL_FILTER(1),
    /** A value within the group of the second-level value before it; values not yet seen are reported as new. */
    THIRD_LEVEL_FILTER(2),
    /** A map style to switch to. */
    MAPBOX_STYLE_URL(3)
}
