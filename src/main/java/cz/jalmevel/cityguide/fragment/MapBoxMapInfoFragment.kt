package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import java.io.Serializable

/**
 * The bottom info window of a map: one row per place under the tap (title, text, hours, address);
 * tapping a row opens the place's detail.
 */
class MapBoxMapInfoFragment : Fragment() {

    /** A place as the map's feature properties give it. */
    class MapBoxMapItem(
        val etguid: String?,
        val ettitle: String?,
        val ettext: String?,
        val time: String?,
        val address: String?,
        val phone: String?,
        val email: String?,
        val web: String?
    ) : Serializable

    /** The navigator of the map screen holding this window; null outside MainActivity. */
    val navigator: NavigationController?
        get() = (parentFragment as? BaseFragment)?.navigator

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.map_info_window, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = arguments?.getSerializable(ARG_ITEMS) as? ArrayList<MapBoxMapItem> ?: arrayListOf()
        val itemsLayout = view.findViewById<LinearLayout>(R.id.mapInfoItemsLayout)
        items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.map_info_item, itemsLayout, false)
            row.setText(R.id.mapInfoTitle, item.ettitle)
            row.setText(R.id.mapInfoText, item.ettext)
            row.setText(R.id.mapInfoTime, item.time)
            row.setText(R.id.mapInfoAddress, item.address)
            // The listener gets the whole list as well as the tapped item.
            row.setOnClickListener(MapBoxItemClickListener(item, this, items))
            itemsLayout.addView(row)
        }
    }

    /** A blank text hides its view. */
    private fun View.setText(id: Int, text: String?) {
        findViewById<TextView>(id).apply {
            this.text = text
            // The text is still set when it is null or blank, but the view is hidden.
            visible(!text.isNullOrBlank())
        }
    }

    companion object {
        private const val ARG_ITEMS = "items"

        /**
         * The items travel in the arguments through Serializable, so every field of MapBoxMapItem
         * must stay serializable.
         */
        fun newInstance(items: ArrayList<MapBoxMapItem>) = MapBoxMapInfoFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_ITEMS, items) }
        }
    }
}
