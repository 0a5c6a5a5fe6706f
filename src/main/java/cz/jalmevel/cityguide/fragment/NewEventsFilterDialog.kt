/*
 * Dialog that lists second-level filter options as checkable rows and saves the checked ones as a
 * new-events filter. loadData fetches both view models from the parent fragment and then calls
 * showData. showData fills the adapter once from the sections data. The OK button, wired when the
 * dialog is shown, joins the checked rows' titles and values. It stores them through
 * CityguidePrefs and posts the stored filter to NewEventsViewModel, so the parent's observers see
 * the change.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.NewEventsFilterRowWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class NewEventsFilterDialog : MyBaseDynamicWidgetDialogFragment() {
    private var sectionViewModel: SectionViewModel? = null
    var eventsViewMode: NewEventsViewModel? = null
    var okButton: Button? = null
    var cancelButton: Button? = null

    companion object {
        fun newInstance() = NewEventsFilterDialog()
    }

    override var title: String = "Zadejte kategorie, které vás zajímají:"


    override fun loadData() {
        super.loadData()
        // View models come from the parent fragment's scope so they are shared with it. Without a
        // parent both stay null, and showData then observes nothing and the list stays empty.
        parentFragment?.let {
            sectionViewModel = ViewModelProviders.of(it).get(SectionViewModel::class.java)
            eventsViewMode = ViewModelProviders.of(it).get(NewEventsViewModel::class.java)
        }
        showData()

    }

    /**
     * The positive button gets a null listener here and is rewired in the show listener. A
     * listener set on the Button itself bypasses AlertDialog's automatic dismiss, which is why the
     * handler calls dismiss explicitly.
     */
    override fun initDialog(layout: View): Dialog {
        val alertDialog = AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel)) { dialog, id ->

                }
                .create()

        alertDialog.setOnShowListener {
            // Buttons only exist once the dialog is shown, so they are looked up here and not
            // right after create().
            okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)

            okButton?.setOnClickListener {
                val items = adapter?.model?.filterIsInstance<NewEventsFilterRowWidget>()?.filter {
                    it.checked
                }
                // Example: checked rows "Music" (value "m") and "Theatre" (value "t") give the
                // title "Music, Theatre" and the filter {m, t}. A checked row with a null value
                // still adds its title, but adds nothing to the filter.
                var title = ""
                val filter = hashSetOf<String>()
                items?.forEach {
                    if (title.isNotBlank()) {
                        title += ", "
                    }
                    title += it.title
                    it.value?.let { itemValue ->
                        filter.add(itemValue)
                    }
                }
                // Nothing is saved when no row is checked or no checked row has a value, yet the
                // dialog still closes.
                if(title.isNotBlank() && filter.isNotEmpty()) {
                    CityguidePrefs.addNewEventsFilter(title, filter)
                    eventsViewMode?.filters?.postValue(CityguidePrefs.newEventsFilter)
                }
               alertDialog.dismiss()
            }

        }

        return alertDialog
    }

    fun showData() {
        // observeOnce means only the first emission builds the rows; later section updates do not
        // rebuild the list.
        sectionViewModel?.sections?.observeOnce(Observer<List<SectionFull>> {
            // Only the first section and its first FILTER control are read. If either is missing,
            // widgetList is null and an empty model replaces the rows.
            var widgetList = it.firstOrNull()?.controls?.firstOrNull {
                it.type == ControlType.FILTER.value
            }?.options?.filter {
                it.type == OptionType.SECOND_LEVEL_FILTER.value
            }
            val model = MyDynamicWidgetListModel()
            // If the sections arrive before the dialog is shown, the buttons are still null and
            // these calls have no effect.
            okButton?.isEnabled = true
            cancelButton?.isEnabled = true

            widgetList?.forEach {
                val widget = NewEventsFilterRowWidget()
                widget.title = it.name
                widget.value = it?.value
                widget.paddingLeftPx = 0
                widget.paddingRightPx = 0
                model.add(widget)
                // A divider follows every option row, so the model holds two entries per option.
                model.add(W.fiterDividerWidget())
            }
            adapter?.updateData(model)

        })
    }
}
