/*
 * Debug screen that shows the drawable icons bundled with the app, grouped by icon set. showData
 * reads the field names of the generated R.drawable class, keeps those starting with "icon_", and
 * puts a set picker in the list. Choosing a set calls showWidgetsForSet with the same model. Each
 * show method first removes every widget except TextPickerWidget ones, so the picker stays at the
 * top while the icon rows below it are replaced.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import java.util.TreeMap

class DebugIconFragment : BaseDynamicWidgetFragmentV2() {

    //region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = "Dostupne ikony"
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(text = sectionTitle, visible = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    //endregion

    //region fragment widgets resolved

    var lastSelectedSet = ""

    fun showWidgetsForErrorProof(model: MyDynamicWidgetListModel) {
        // Removing all non-picker widgets lets repeated calls swap the rows without stacking them.
        model.removeAll { it !is TextPickerWidget<*> }

        // Builds 101 placeholder items, "title 0" through "title 100", with no icon URL.
        model.addAll(ListItemResolver.resolve((0..100).map { i ->
            val fakeItem = ItemFull().also {
                it.title = "title $i"
                it.type = ItemType.NONE.value
            }
            ListItem(fakeItem, null)
        }, navigator))
        w.adapter?.updateData(model)
    }

    fun showWidgetsForSet(fields: List<String>, setId: String, model: MyDynamicWidgetListModel) {
        model.removeAll { it !is TextPickerWidget<*> }

        model.addAll(ListItemResolver.resolve(fields
            .filter { it.endsWith(setId) }
            .map { it.replace("icon_", "").replace("_$setId", "") }
            .map { name -> ItemFull().also {
                it.title = name
                it.type = ItemType.NONE.value
                it.iconUrl = "assets://$name?set=${setId}"
            } }
            .map { ListItem(it, null) }, navigator))
        w.adapter?.updateData(model)
    }

    fun showWidgetsDemo(fields: List<String>, setId: String, model: MyDynamicWidgetListModel) {
        model.removeAll { it !is TextPickerWidget<*> }

        // Shows two fixed icon names; their iconUrl carries no set query.
        model.addAll(ListItemResolver.resolve(listOf("icon_analyza_thoseg", "icon_analyza_thoseo")
            .map { name -> ItemFull().also {
                it.title = name
                it.type = ItemType.NONE.value
                it.iconUrl = "assets://$name"
            } }
            .map { ListItem(it, null) }, navigator))
        w.adapter?.updateData(model)
    }

    //endregion

    //region data building

    override fun showData() {
        hideLoading()

        val model = MyDynamicWidgetListModel()

        // Reflection on R.drawable yields resource names only; filtering on "icon_" drops every
        // other drawable.
        val iconFields = cz.jalmevel.cityguide.R.drawable::class.java.fields.map { it.name }
            .filter { it.startsWith("icon_") }

        // If iconSetList is empty, no picker is added and the adapter is not updated.
        c.iconSetList.firstOrNull()?.let { selectedIconSet ->
            model.add(TextPickerWidget<String>().also { picker ->
                picker.title = "Icon set"
                picker.paddingTopPx = 16.getDp()
                picker.paddingLeftPx = 16.getDp()
                picker.paddingRightPx = 16.getDp()
                picker.paddingBottomPx = 16.getDp()

                // Records the choice and rebuilds the rows in the same model, so the picker widget
                // is kept.
                picker.onSelected = { selected ->
                    lastSelectedSet = selected
                    showWidgetsForSet(iconFields, selected, model)
                }
                // The initial selection is the first entry of iconSetList.
                picker.selectedItem = selectedIconSet
                // TreeMap keeps the keys in string order, so "00", "1" and "2" come before "mb",
                // "thoseg" and "thoseo". The key is the set id that onSelected passes on for
                // suffix matching.
                picker.texts = TreeMap(mapOf(
                    "mb" to "mb",
                    "thoseg" to "thoseg",
                    "00" to "00 (Strakonice)",
                    "1" to "1 (Pisek)",
                    "2" to "2 (Pribram)",
                    "thoseo" to "thoseo (Outline - Uvaly)"
                ))
            })

            // Only the picker is pushed here; the icon rows are built in onSelected.
            w.adapter?.updateData(model)
        }
    }

    //endregion

}
