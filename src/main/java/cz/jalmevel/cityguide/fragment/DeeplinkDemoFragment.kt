/*
 * Screen titled with the about-application string that lists buttons, each opening an external
 * social profile. showData builds a new model each time it runs and pushes it to the adapter.
 * Every button starts an ACTION_VIEW intent for its https address.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class DeeplinkDemoFragment : SectionWidgetFragment() {

    //region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.about_application)
    }

    /**
     * Shows the toolbar with the section title and hides the bottom navigation.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(text = sectionTitle, visible = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    //endregion

    //region data building

    override fun showData() {

        val model = MyDynamicWidgetListModel()

        // The buttons are built only while the fragment has an activity; without one nothing is
        // shown.
        activity?.let { activity ->
            model.add(W.basicButtonWidget().also {
                it.title = "Facebook Page"
                it.onClickListener = View.OnClickListener {
                    // ACTION_VIEW with an https Uri leaves the system to choose the handler, a
                    // browser or a matching app. If no handler exists, startActivity throws
                    // ActivityNotFoundException.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page")))
                }
            })
            model.add(W.basicButtonWidget().also {
                it.title = "Facebook Group"
                it.onClickListener = View.OnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/example-group")))
                }
            })
            model.add(W.basicButtonWidget().also {
                it.title = "Instagram"
                it.onClickListener = View.OnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example")))
                }
            })
            model.add(W.basicButtonWidget().also {
                it.title = "YouTube"
                it.onClickListener = View.OnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/example")))
                }
            })
            model.add(W.basicButtonWidget().also {
                it.title = "Twitter"
                it.onClickListener = View.OnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example")))
                }
            })

            // When the adapter is null the built model is dropped.
            w.adapter?.updateData(model)
        }
    }

    //endregion

}
