package cz.jalmevel.cityguide.fragment

/**
 * Called back by a screen when the data shown by its opener has changed.
 */
interface IRefreshDelegate {
    /**
     * Called by the screen that changed the data. DetailRatingClickListener, for example, reloads
     * its rating widgets here.
     */
    fun refresh()
}
