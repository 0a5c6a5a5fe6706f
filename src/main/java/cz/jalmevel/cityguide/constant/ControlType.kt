/*
 * Enumerates list-screen controls, each with an integer code, and provides a lookup from a
 * possibly null code to its constant.
 */
package cz.jalmevel.cityguide.constant

enum class ControlType(val value: Int) {
    MAP_SWITCH(1),
    FILTER(2),
    SORT(3),
    SWIPE_TO_DELETE(4),
    SEARCH(5),
    MAPBOX_LAYER_FILTER(6),
    FROM_TO_FILTER(7),
    MAPBOX_STYLE_CHANGE(8),
    MAPBOX_FEATURE_FILTER(9),
    ACTION_BAR_ICON(10),
    BUBBLE_COUNT(11),
    TOP_IMAGE(12),
    EMPTY_TEXT(14),
    UPDATE(15),
    HEADER_SELECT(16),
    ;

    companion object {
        /**
         * Scans values() in order and returns the first match. A null code, or an unused one such
         * as 13, gives null instead of throwing.
         */
        fun fromInt(type: Int?) = values().firstOrNull { it.value == type }
    }
}
