package cz.jalmevel.cityguide.constant

/**
 * Section type codes of the feed.
 */
enum class SectionType(val value: Int) {
    /** A tile of the dashboard. */
    DASHBOARD(1),
    /** An entry of the bottom tab bar. */
    TABBAR(2),
    /** An icon in the dashboard's toolbar. */
    ACTION_BAR(3),
    /** A row opening its own section list. */
    SUBSECTION(4),
    /** A row opening the section on a map. */
    MAP(5),
    /** A header grouping the rows below it in its parent's list. */
    HEADER(127)
}
