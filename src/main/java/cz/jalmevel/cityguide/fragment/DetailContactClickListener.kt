/*
 * The contact counterpart of DetailAttributeClickListener: a tap on a contact row runs the
 * no-argument action stored as the second element of its pair.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailContactClickListener(
    private val contact: Contact,
    private val pair: Pair<*, *>,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : View.OnClickListener {
    /**
     * The cast is unchecked in the same way as for attributes, so a null or non-Function0
     * pair.second fails only when the row is tapped.
     */
    override fun onClick(view: View?) {
        (pair.second as Function0<Unit>).invoke()
    }
}
