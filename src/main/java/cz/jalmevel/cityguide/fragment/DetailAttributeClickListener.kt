/*
 * Turns a tap on an attribute row into a call of the no-argument action held as the second element
 * of the pair given at construction.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailAttributeClickListener(
    private val attribute: Attribute,
    private val pair: Pair<*, *>,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : View.OnClickListener {
    /**
     * The cast is unchecked beyond the Function0 type, so a pair.second that is null or not a
     * Function0 throws only when the row is tapped; pair.first is not read.
     */
    override fun onClick(view: View?) {
        (pair.second as Function0<Unit>).invoke()
    }
}
