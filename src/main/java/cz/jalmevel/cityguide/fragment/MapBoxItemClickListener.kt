/*
 * Turns a map info item into an ItemFull when its view is clicked and asks the fragment's
 * navigator to open that item's detail page. The detail gets a fixed guid of 0, two attributes and
 * a contact list built from the item's email, phone and web fields.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact

internal class MapBoxItemClickListener(private val item: MapBoxMapInfoFragment.MapBoxMapItem,
                                       private val fragment: MapBoxMapInfoFragment,
                                       private val itemList: ArrayList<*>) : View.OnClickListener {
    override fun onClick(v: View) {
        // Builds a detail item from the map item and opens its detail page
        val detail = ItemFull()
        detail.apply {
            this.guid = 0L
            this.title = item.ettitle
            this.text = item.ettext
            this.time = item.time
            this.place = item.address
            // Two attributes: a RATING attribute with no value, and an ET_GUID_STRING attribute
            // that carries item.etguid.
            this.attributes = listOf(Attribute(0L, null, null, null, null, null, null, AttributeType.RATING.value, null, null),
                    Attribute(0L, null, null, null, null, null, null, AttributeType.ET_GUID_STRING.value, item.etguid, null))
            this.contacts = mutableListOf<Contact>().also { list ->
                item.email?.let { email ->
                    list.add(Contact(-1L, 2, email))
                }
                item.phone?.let { phone ->
                    val phones = phone.split(",")
                    for (ph in phones) {
                        list.add(Contact(-1L, 1, ph))
                    }
                }
                item.web?.let { web ->
                    list.add(Contact(-1L, 3, web))
                }
            }
        }
        // When the fragment has no navigator, the built detail is dropped and the click does
        // nothing.
        fragment.navigator?.navigateToDetail(detail)
    }


}
