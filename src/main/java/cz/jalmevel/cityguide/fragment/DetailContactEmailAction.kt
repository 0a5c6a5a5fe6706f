/*
 * Opens an e-mail to the contact's value when invoked. As a Function0 it can be passed wherever a
 * row expects a click lambda, and the start goes through startSafe on the list model with the
 * detail fragment.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

/**
 * Email action for a contact row, the counterpart of DetailAttributeEmailAction for attributes.
 */
internal class DetailContactEmailAction(
    private val contact: Contact,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : Function0<Unit> {
    override fun invoke() {
        model.startSafe(fragment, IntentUtils.sendEmail(contact.value))
    }
}
