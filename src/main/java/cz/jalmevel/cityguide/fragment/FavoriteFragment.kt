package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class FavoriteFragment : BaseDynamicWidgetFragmentV2(){

    override var sectionTitle = "Oblíbené"

    override fun showData() {
        val itemDao = App.database.itemDao()

        // Load items by their GUIDs
        itemDao.loadByGuids(CityguidePrefs.favoriteItems?.toList()).observe(this) { itemList ->
            val sectionGuids = HashSet<Long>()
            // Each item's itemSection is collected into a set, so a section shared by several
            // favorites is looked up only once; items with a null section are skipped.
            itemList.forEach {
                it.itemSection?.let { guid -> sectionGuids.add(guid) }
            }

            // observeOnce takes only the first section list, while the outer observe reruns this
            // whole block whenever the favorite items change.
            App.database.sectionDao().loadFullListByGuid(sectionGuids.toList()).observeOnce(Observer { sectionsInItems ->
                // Build dynamic model list
                val dynamicModelList = MyDynamicWidgetListModel()

                dynamicModelList.add(
                    SpaceWidget().apply {
                        // The 16dp spacer always comes first, even when there are no favorites.
                        heightPx = getDp(16)
                    }
                )

                // Group items by section, in the order the sections were loaded
                sectionsInItems.forEachIndexed() { index, section: SectionBrief ->
                    // Get items associated with current section
                    val extractedItems = itemList.let {
                        // Items whose section was not returned by the section query end up under
                        // no header and are not shown.
                        it.filter { item -> item.itemSection == section.guid }
                    }

                    // Add section header
                    dynamicModelList.add(W.listHeaderWidget(section.title, index == 0))

                    // Resolve and add items under this section
                    val res = ListItemResolver.resolve(extractedItems.map { ListItem(it, null) }, navigator)

                    dynamicModelList.addAll(res)
                }
                // Update the adapter with the dynamic model list
                w.adapter?.updateData(dynamicModelList)
            })
        }
    }
}
