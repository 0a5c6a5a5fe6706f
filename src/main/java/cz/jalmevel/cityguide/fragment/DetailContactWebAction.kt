/*
 * Opens a contact's web address through ChromeTabUtils with the detail fragment's section colour
 * and activity, in the same way as DetailAttributeWebAction does for attributes.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailContactWebAction(
    private val contact: Contact,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : Function0<Unit> {
    override fun invoke() {
        // Throws NullPointerException when the value is missing, and IllegalStateException from
        // requireActivity when the fragment is detached.
        ChromeTabUtils.launch(
            contact.value!!,
            fragment.sectionColor,
            fragment.requireActivity()
        )
    }
}
