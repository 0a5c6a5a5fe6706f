/*
 * Starts a phone call intent for the number held in a contact's value, passing it through the
 * model's startSafe with the detail fragment.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailContactPhoneAction(
    private val contact: Contact,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : Function0<Unit> {
    override fun invoke() {
        // contact.value!! throws NullPointerException before any intent is built if the contact
        // has no number.
        model.startSafe(fragment, IntentUtils.callPhoneNumber(contact.value!!))
    }
}
