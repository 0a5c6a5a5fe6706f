package cz.jalmevel.cityguide.utils

/**
 * State an icon is drawn in: OPEN marks content already opened or sent, and is drawn dimmed.
 */
enum class IconStateType {
    DEFAULT, OPEN;

    /**
     * A url made only of whitespace counts as no icon.
     */
    companion object {
        /**
         * Only an item with an icon can show the opened state.
         */
        fun openable(iconUrl: String?): Boolean = !iconUrl.isNullOrBlank()
    }
}
