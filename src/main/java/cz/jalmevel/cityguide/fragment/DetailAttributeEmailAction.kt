/*
 * Sends an email to the address held in an attribute's value by building an email intent and
 * handing it to the model's startSafe, with the detail fragment as the place to launch from.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

/**
 * Email action for an attribute row, run later through the pair that
 * DetailAttributeClickListener invokes.
 */
internal class DetailAttributeEmailAction(
    private val attribute: Attribute,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : Function0<Unit> {
    override fun invoke() {
        // The value goes to IntentUtils.sendEmail as is, without the !! the other actions use, so
        // any handling of a null address lies in sendEmail.
        model.startSafe(fragment, IntentUtils.sendEmail(attribute.value))
    }
}
