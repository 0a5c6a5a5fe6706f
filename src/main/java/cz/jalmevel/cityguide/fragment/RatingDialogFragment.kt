package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.RatingEditWidget
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Dialog for rating the guid in the arguments ("ET_GUID"): stars and a comment. The send button
 * keeps the dialog open until the rating is accepted (see [RatingDialogInitListener]).
 */
class RatingDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    /**
     * Null until loadData has run.
     */
    var ratingWidget: RatingEditWidget? = null

    /** Told once a rating was sent; not kept when the dialog is recreated. */
    var refreshDelegate: IRefreshDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.rating_dialog_title)
    }

    override fun loadData() {
        val widget = RatingEditWidget()
        ratingWidget = widget
        // The list holds only the rating widget.
        adapter?.updateData(MyDynamicWidgetListModel().apply { add(widget) })
    }

    override fun initDialog(layout: View): Dialog {
        // The send button gets its listener when the dialog is shown, so that a click does not
        // close the dialog by itself.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(R.string.widget_rating_send, null)
            .setNegativeButton(R.string.widget_rating_cancel, null)
            .create()
        // The OK button exists only once the dialog is shown.
        dialog.setOnShowListener(RatingDialogInitListener(this))
        return dialog
    }

    companion object {
        fun newInstance(guid: String, refreshDelegate: IRefreshDelegate): RatingDialogFragment {
            return RatingDialogFragment().apply {
                // The key the rating guid is read back under.
                arguments = Bundle().apply { putString("ET_GUID", guid) }
                // Not in the arguments, so a recreated dialog has no delegate.
                this.refreshDelegate = refreshDelegate
            }
        }
    }
}
