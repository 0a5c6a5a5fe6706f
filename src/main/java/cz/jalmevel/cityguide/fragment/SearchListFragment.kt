package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate

/**
 * Search over all items: the typed text goes to the view model's search text, and the items it
 * finds are listed below the field.
 */
class SearchListFragment : BaseDynamicWidgetFragmentV2() {

    /** The same field stays on top of every result list, so typing is not interrupted. */
    private val searchWidget = EditTextWidget()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.search_title)
    }

    override fun showData() {
        // The field keeps the last search text from the view model, so a new view shows it again.
        with(searchWidget) {
            title = getString(R.string.search_hint)
            text = viewModel.searchText.value ?: ""
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            delegate = object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    // Every change of the text goes to the view model at once.
                    viewModel.searchText.value = textNew
                }
            }
        }
        // The field is shown alone until the first result list comes.
        w.adapter?.updateData(MyDynamicWidgetListModel().apply { add(searchWidget) })

        // A null result counts as no rows.
        viewModel.getMediatorLiveData().observe(viewLifecycleOwner, Observer { rows -> showRows(rows.orEmpty()) })
    }

    private fun showRows(rows: List<ListItem>) {
        val model = MyDynamicWidgetListModel()
        model.add(searchWidget)
        // With no rows, the "no results" text shows only once something was typed.
        if (rows.isEmpty()) {
            // Nothing is said before anything was typed.
            if (!viewModel.searchText.value.isNullOrBlank()) {
                model.add(W.baseTextWidget(getString(R.string.search_no_results)))
            }
        } else {
            // Rows are built by ListItemResolver, which gets the navigator for clicks.
            model.addAll(ListItemResolver.resolve(rows, navigator, activity))
        }
        // The diff keeps the field's row as it is (same widget), so its view keeps the focus.
        w.adapter?.updateDataUsingDiff(model)
    }
}
