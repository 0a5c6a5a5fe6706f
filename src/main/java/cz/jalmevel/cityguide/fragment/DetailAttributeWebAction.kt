/*
 * Opens the web address held in an attribute's value through ChromeTabUtils, passing the detail
 * fragment's section colour and its activity.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailAttributeWebAction(
    private val attribute: Attribute,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : Function0<Unit> {
    override fun invoke() {
        // The !! throws NullPointerException when the attribute has no value, and requireActivity
        // throws IllegalStateException if the fragment is detached, so this must run while the
        // fragment is attached.
        ChromeTabUtils.launch(
            attribute.value!!,
            fragment.sectionColor,
            fragment.requireActivity()
        )
    }
}
