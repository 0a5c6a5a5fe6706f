package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailRouteMapClickListener(
    private val path: StringPath,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A null title falls back to the literal "Trasa". poiItems is passed only when it is an
        // ArrayList and showMap gets null otherwise, and its element type is not checked.
        fragment.showMap(item.title ?: "Trasa", path.value, poiItems as? ArrayList<POIModel>)
    }
}
