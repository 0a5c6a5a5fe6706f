package cz.jalmevel.cityguide.constant

/**
 * Item type codes of the feed; they decide what a row in a section list opens. Any other code
 * opens the detail.
 */
enum class ItemType(val value: Int) {
    BUSINESS_CARD(1),
    SURVEY(2),
    DIRECT_ATTACHMENT(3),
    BUS_DEPART(4),
    BOOKING(5),
    /**
     * Items of this type are the reported defects that DefectsListFragment lists.
     */
    DEFECT(6),
    /** A row without an action. */
    NONE(9)
}
