/*
 * Turns a tree of list entries into a flat, ordered list of dynamic widgets, choosing each row's
 * kind and tap action from its section or item type code. The list overload walks the entries in
 * order and, for each one, adds its section widget, then its item widget, then the widgets of its
 * nested sub-list, skipping any null result. The section and item overloads map type codes to
 * widget builders. Their tap actions go through the optional NavigationController, MapActivity or
 * PdfUtils.
 */
package cz.jalmevel.cityguide

import android.app.Activity
import android.graphics.Color

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.PdfUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class ListItemResolver {
    companion object {

        fun resolve(listItems: List<ListItem>, nc: NavigationController?, activity: Activity? = null): MutableList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
            val widgets = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
            // This is true only for the first entry of each call, and the recursive call starts
            // its own flag. For entries [A, B], A gets true and B gets false.
            var first = true
            listItems.forEach { listItem ->
                listItem.section?.let { section ->
                    val widget = resolve(section, listItem.parentSection, nc, first, activity)
                    widget?.let { widgets.add(it) }
                }
                listItem.item?.let { item ->
                    val widget = resolve(item, listItem.parentSection, nc)
                    widget?.let { widgets.add(it) }
                }
                listItem.subListItems?.let {
                    // The recursion is depth-first, so a sub-list's widgets land right after the
                    // widgets of the entry that owns it. The navigation controller and activity
                    // are passed down unchanged.
                    widgets.addAll(ListItemResolver.resolve(it, nc, activity))
                }  // RECURSION!
                // The flag is cleared even when the entry produced no section widget. So if the
                // first entry holds only an item, a header in the second entry still gets false.
                first = false
            }
            return widgets
        }

        /**
         * Returns null when the type is null or matches none of the three handled section types,
         * and the list overload then leaves the row out.
         */
        fun resolve(section: SectionFull, parentSection: SectionFull?, nc: NavigationController?, first: Boolean = false, activity: Activity? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>? {
            val type = section.type
            var widget: MyDynamicWidget<*>? = null
            // header, shown even when there is no header button
            if (type != null && type == SectionType.HEADER.value) {
                // Only the first control of the header-button type is used; later ones are
                // ignored.
                val headerButton = section.controls.firstOrNull { it.type == AttributeType.HEADER_BUTTON.value }
                widget = W.listHeaderWidget(
                    headerText = section.title,
                    first = first,
                    sectionGuid = section.guid,
                    buttonText = headerButton?.value ?: "",
                    action = {
                        toast("KOKOS")
                    })
            } else if (type == SectionType.MAP.value) {
                // The map action does nothing when no activity was supplied, which is the default.
                widget = W.listItemWidgetFromSection(section = section, parentSection = parentSection, action = {
                    activity?.let { MapActivity.start(it, section, parentSection) }
                })
            } else if (type == SectionType.SUBSECTION.value) {
                widget = W.listItemWidgetFromSection(section = section, parentSection = parentSection, action = {
                    nc?.navigateToSection(section.guid)
                })
            }
            // This is an unchecked cast of whichever widget was built, or of null.
            return widget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>?
        }

        /**
         * The subtitle reaches every row builder except the business-card one.
         */
        fun resolve(item: ItemFull, parentSection: SectionFull?, nc: NavigationController?, subtitle: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>? {
            val type = item.type
            // The branches are tested top to bottom and the first true one wins. Any type not
            // listed falls to the else branch, which opens the detail screen.
            return when (true) {
                (type == ItemType.NONE.value) -> {
                    W.listItemWidgetFromPojo(item = item, parentSection = parentSection, action = {}, subtitle = subtitle)
                }
                (type == ItemType.BUSINESS_CARD.value) -> {
                    // A card is built only when an attribute of this type exists and has a
                    // non-null value; otherwise the row is omitted.
                    val bcAttr = item.attributes.firstOrNull { it.type == AttributeType.BUSINESS_CARD.value }
                    var widget: MyDynamicWidget<*>? = null
                    bcAttr?.let {
                        it.value?.let { bcGuid ->
                            widget = W.businessCardWidget(guid = bcGuid, item = item, parentSection = parentSection)
                        }

                    }
                    widget
                }
                (type == ItemType.SURVEY.value) -> {
                    // A survey already sent gets the OPEN icon state; otherwise it gets DEFAULT.
                    val surveySent = CityguidePrefs.isSurveySent(item.guid)
                    // Reads true when the first date's end is already before now, or when the item
                    // has no dates or no end date; such surveys are hidden and
                    // only the remaining ones get a row.
                    val ended = item.dates.firstOrNull()?.endDate?.before(java.util.Date()) ?: true
                    if (!ended) {
                        val w = W.listItemWidgetFromPojo(item = item, parentSection = parentSection, subtitle = subtitle, action = {
                            nc?.navigateToSurvey(item.guid)
                        })
                        // The icon is set after the widget is built and is tinted with the list
                        // icon color.
                        w.icon = Icon(item.iconUrl, getAppContext().getETColor(R.color.listItemIconTintColor), state = if (surveySent) IconStateType.OPEN else IconStateType.DEFAULT)
                        w
                    } else {
                        null
                    }
                }
                (type == ItemType.DIRECT_ATTACHMENT.value) -> {
                    W.listItemWidgetFromPojo(item = item, parentSection = parentSection, subtitle = subtitle) {
                        // The lookup runs at tap time. If there is no PDF attribute, the tap does
                        // nothing.
                        item.attributes.firstOrNull { it.type == AttributeType.ATTACHMENT_PDF.value }?.let {
                            PdfUtils.showPdf(it)
                        }
                    }
                }
                (type == ItemType.BUS_DEPART.value) -> {
                    W.listItemWidgetFromPojo(item = item, parentSection = parentSection, action = {
                        nc?.navigateToBusDepartures(item.guid)
                    }, subtitle = subtitle)
                }
                (type == ItemType.BOOKING.value) -> {
                    W.listItemWidgetFromPojo(item = item, parentSection = parentSection, action = {
                        nc?.navigateToBooking(item.guid)
                    }, subtitle = subtitle)
                }
                (type == ItemType.DEFECT.value) -> {
                    W.listItemWidgetFromPojo(item = item, parentSection = parentSection, action = {
                        nc?.navigateToDefect(item.guid)
                    }, subtitle = subtitle)
                }
                else -> {
                    W.listItemWidgetFromPojo(item = item, parentSection = parentSection, subtitle = subtitle) {
                        var parsedColor: Int? = null
                        try {
                            // The stored color has no leading hash, so one is prepended, as in
                            // "FF0000" becoming "#FF0000". A null parent section gives "#null",
                            // and a malformed value also fails to parse. In those cases the
                            // exception is swallowed and the color stays null.
                            parsedColor = Color.parseColor("#" + parentSection?.color)
                        } catch (e: Exception) {
                        }
                        // The detail screen is opened with a null header color whenever parsing
                        // failed.
                        nc?.navigateToDetail(guid = item.guid, headerColor = parsedColor)
                    }
                }
            } as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>?
        }
    }
}
