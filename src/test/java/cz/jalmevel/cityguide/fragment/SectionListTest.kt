/*
 * Checks section navigation and row recycling in the dynamic widget list. The first test taps a
 * dashboard tile, then a subsection, then the subsection's booking and detail rows, checking each
 * screen's type or rows. The second test builds an adapter by hand and binds one view holder to
 * several widgets in turn, as RecyclerView does when it recycles a row. It then checks that no
 * icon, listener or switch state leaks between widgets.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.NewEventsFilterRowWidget
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SectionListTest : ScreenTest() {

    @Test
    fun tileOpensTheSectionListWithHeadersSubsectionsAndItemRows() {
        val activity = launch().get()
        activity.click("Městský úřad")
        assertTrue(activity.screen() is SectionWidgetFragment)
        // rowTexts lists each row's texts in screen order, so this also fixes the order of headers
        // and their rows.
        assertEquals(listOf("Odbory a formuláře", "Odbor dopravy", "Kontakty a objednání", "Formuláře", "Ke stažení",
            "Kde nás najdete", "Mapa", "Budovy úřadu na mapě"), activity.rowTexts())

        activity.click("Odbor dopravy")
        // The subsection opens in another SectionWidgetFragment, for guid 411.
        assertEquals(411L, (activity.screen() as SectionWidgetFragment).section.guid)
        // business card (of item 4901), booking row, detail row
        assertEquals(listOf("Ing. Jana Horáková", "vedoucí odboru dopravy", "+420 519 000 110", "jana.horakova@city.example",
            "Objednat konzultaci", "Odbor dopravy"), activity.rowTexts())

        activity.click("Objednat konzultaci")
        assertTrue(activity.screen() is BookingFragment)
        activity.onBackPressed()
        settle()
        activity.click("Odbor dopravy")
        // After going back, "Odbor dopravy" now matches the detail row of section 411's list,
        // which opens DetailFragment.
        assertTrue(activity.screen() is DetailFragment)
    }

    @Test
    fun aRecycledRowShowsOnlyItsOwnWidget() {
        val activity = launch().get()
        val icon = Icon("assets://time")
        // Three list rows with different icon settings: one hides its icon, one has an icon, and
        // one has none set.
        val hidden = ListItemWidgetV2(1).apply { titleText = "A"; hideLeftIcon = true }
        val withIcon = ListItemWidgetV2(2).apply { titleText = "B"; this.icon = icon }
        val plain = ListItemWidgetV2(3).apply { titleText = "C" }
        val switchOn = NewEventsFilterRowWidget().apply { title = "Kultura"; checked = true }
        val adapter = MyDynamicWidgetRecyclerAdapter(activity, MyMapperContext())
        adapter.updateData(MyDynamicWidgetListModel().apply {
            listOf(hidden, withIcon, plain, switchOn, NewEventsFilterRowWidget()).forEach { add(it) }
        })
        // Creates a single holder of the first position's view type and binds each listed position
        // into it in turn, so the holder ends up showing the last one. The listed positions are
        // expected to share that view type.
        fun rebind(vararg positions: Int) = adapter.createViewHolder(FrameLayout(activity), adapter.getItemViewType(positions[0]))
            .also { holder -> positions.forEach { adapter.bindViewHolder(holder, it) } }

        // the row that hid its icon shows the next widget's icon
        val row = rebind(0, 1)
        // This is the row now bound to the widget with the icon.
        val thumb = row.itemView.findViewById<ImageView>(R.id.imageThumb)
        assertEquals(View.VISIBLE, thumb.visibility)
        assertNotNull(thumb.drawable)
        // a widget without an icon shows none, and the widget that had the row before no longer changes it
        adapter.bindViewHolder(row, 2)
        assertNull(thumb.drawable)
        // The icon change on the widget that no longer owns the row must not reach the row.
        withIcon.changeIconTo(icon)
        assertNull(thumb.drawable)
        // a filter switch row keeps each widget's own state
        rebind(3, 4)
        // Binding the second, unchecked filter widget into the same row must not flip switchOn's
        // own value.
        assertTrue(switchOn.checked)
    }
}
