/*
 * Checks ListItemResolver against the imported feed. For each section and item type, it checks
 * which row widget is returned, or null where none is. It also checks where a tap on that row
 * leads: either to an activity started through the app or to a fragment on the activity's screen.
 * The sections and items are loaded straight from the app's database.
 */
package cz.jalmevel.cityguide

import android.view.View
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ListFragmentSimpleMHD
import cz.jalmevel.cityguide.fragment.SectionWidgetFragment
import cz.jalmevel.cityguide.preparator.QueryHelper
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ListHeaderWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ListItemResolverTest : ScreenTest() {

    @Test
    fun eachSectionAndItemTypeGetsItsRowAndAction() {
        val activity = launch().get()
        val nc = activity.navigator
        // Fails if there is no row or no click listener. Otherwise it calls the listener and
        // settles, so the navigation has landed before the next check.
        fun MyDynamicWidget<*>?.tap() {
            this!!.onClickListener!!.onClick(View(activity))
            settle()
        }
        // Keyed by guid, so each check can pick its section or item directly.
        val sections = App.database.sectionDao().loadFullByQuery(QueryHelper.getSections(4)).await().associateBy { it.guid }
        val items = App.database.itemDao().loadByGuids(listOf(4901, 4111, 8101, 8102, 4121, 5101, 9101, 1001, 2101)).await()
            .associateBy { it.guid }

        // sections: header (with its header button), subsection, map; other types get no row
        val header = ListItemResolver.resolve(sections.getValue(42), null, nc) as ListHeaderWidget
        assertEquals("Kde nás najdete" to "Mapa", header.headerText to header.buttonText)
        assertNull(ListItemResolver.resolve(sections.getValue(4), null, nc))
        ListItemResolver.resolve(sections.getValue(421), sections[42], nc, activity = activity).tap()
        // The map row starts MapActivity through the app instead of changing the fragment on
        // screen.
        assertEquals(MapActivity::class.java.name, shadowOf(App.instance).nextStartedActivity.component!!.className)
        ListItemResolver.resolve(sections.getValue(411), sections[41], nc).tap()
        assertEquals(411L, (activity.screen() as SectionWidgetFragment).section.guid)

        // a header's nested rows follow it
        val rows = ListItemResolver.resolve(listOf(ListItem(sections[41], null, sections[4],
            listOf(ListItem(section = sections[411]), ListItem(items.getValue(2101), sections[41])))), nc)
        // Row ids come out as the header first, then its nested subsection and item, in that
        // order.
        assertEquals(listOf(41L, 411L, 2101L), rows.map { it.id })

        // items
        fun row(guid: Long) = ListItemResolver.resolve(items.getValue(guid), null, nc)
        // A plain item gets the general V2 row. Item 4111 gets a business card that points at item
        // 4901.
        assertTrue(row(4901) is ListItemWidgetV2)
        assertEquals(4901L, (row(4111) as BusinessCardWidget).cardGuid)
        // With no attributes, the business card item gets no row.
        items.getValue(4111).attributes = listOf()
        assertNull(row(4111))

        // a survey gets a row until it ends; a sent one is marked
        // (under a guid of its own: CityguidePrefs keeps its marks across tests, as the survey test's)
        items.getValue(8101).guid = 777101
        assertEquals(IconStateType.DEFAULT, (row(8101) as ListItemWidgetV2).icon!!.state)
        CityguidePrefs.addSendedSurvayForGuid(777101)
        assertEquals(IconStateType.OPEN, (row(8101) as ListItemWidgetV2).icon!!.state)
        assertNull(row(8102))
        items.getValue(8101).dates = listOf()
        // With its dates removed, the survey gets no row at all.
        assertNull(row(8101))

        row(4121).tap()
        // The file item is opened by another app. Only the path end is checked, because the host
        // is the test server's base url.
        assertTrue(shadowOf(App.instance).nextStartedActivity.dataString!!.endsWith("/files/formular.pdf"))

        assertTrue(activity.screen() is SectionWidgetFragment)
        row(4901).tap()
        assertTrue(activity.screen() is SectionWidgetFragment)
        // Each remaining item type opens its own fragment in the activity's container.
        row(5101).tap()
        assertTrue(activity.screen() is ListFragmentSimpleMHD)
        row(9101).tap()
        assertTrue(activity.screen() is BookingFragment)
        row(1001).tap()
        assertTrue(activity.screen() is DefectsListFragment)
        row(2101).tap()
        assertTrue(activity.screen() is DetailFragment)
    }
}
