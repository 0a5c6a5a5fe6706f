package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull

/**
 * One row of a section list for ListItemResolver: a section (header, subsection or map row) or an
 * item, the section it is listed under, and the rows nested below it.
 */
class ListItem(
    val section: SectionFull? = null,
    val item: ItemFull? = null,
    val parentSection: SectionFull? = null,
    val subListItems: List<ListItem>? = null
) {
    constructor(item: ItemFull, parentSection: SectionFull?) : this(null, item, parentSection, null)
}
