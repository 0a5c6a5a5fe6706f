/*
 * Renders one section's stored item as a list of block widgets. prepareNavigation sets the toolbar
 * to the section title and calls handleBottomNavigation with false. showData loads the section's
 * items once and passes the built widget list to the adapter. newInstance stores the SectionBrief
 * in the fragment arguments.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class PureBlockFragment : SectionWidgetFragment() {

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(0, sectionTitle, true, 0, false)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() {
        // observeOnce reacts to the first emitted list only, so later database changes do not
        // rebuild the widgets.
        App.database.itemDao().loadBySectionGuid(section.guid).observeOnce(Observer {
            val list = MyDynamicWidgetListModel()
            // Only the first item is used, and an empty result falls through to the no-data
            // message below.
            val item = it.firstOrNull()

            if (item != null) {

                // Block JSON takes priority over HTML when both are non-blank, and an error text
                // widget is shown when neither is.
                if (item.textBlocks != null && !item.textBlocks.isNullOrBlank()) {
                    list.addAll(BlockRenderer.getWidgetsFromJson(item.textBlocks!!))
                } else if (item.textHtml != null && !item.textHtml.isNullOrBlank()) {
                    // The HTML is converted to block JSON so both branches go through the same
                    // renderer.
                    val blocks = HTMLParser().parseToString(item.textHtml!!)
                    list.addAll(BlockRenderer.getWidgetsFromJson(blocks))
                } else {
                    list.add(W.baseTextWidget("Došlo k chybě. Položka neobsahuje žádný formátovaný text. Kontaktujte prosím vývojáře aplikace."))
                }
            }
            else {
                list.add(W.baseTextWidget("Došlo k chybě. Nenachází se zde žádná data. Kontaktujte prosím vývojáře aplikace."))
            }

            // If there is no adapter, the built list is dropped.
            w.adapter?.updateData(list)
        })
    }

    companion object {
        fun newInstance(swc: SectionBrief): PureBlockFragment {
            val fragment = PureBlockFragment()

            val args = Bundle()
            args.putSerializable(BUNDLE_KEY_SECTION, swc)
            fragment.arguments = args

            return fragment
        }
    }
}
