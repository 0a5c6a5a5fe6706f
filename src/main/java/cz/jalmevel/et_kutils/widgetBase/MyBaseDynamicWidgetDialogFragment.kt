package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.et_kutils.R

/**
 * A dialog whose content is a widget list. [loadData] runs when the dialog is created and fills
 * [adapter]; [initDialog] wraps the list layout into the dialog.
 */
abstract class MyBaseDynamicWidgetDialogFragment : DialogFragment() {

    open var title: String = ""

    var adapter: MyDynamicWidgetRecyclerAdapter? = null

    /** Hook for the rows; called after the adapter exists, before the dialog is built. */
    open fun loadData() {
    }

    /** Builds the dialog around [layout]; by default an alert dialog with [title]. */
    open fun initDialog(layout: View): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(layout)
            .create()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Null parent, since the dialog's view does not exist yet; setView lays the list out.
        val layout = LayoutInflater.from(requireContext()).inflate(R.layout.widget_base_list, null, false)
        val recyclerView = layout.findViewById<RecyclerView>(R.id.widgetBaseRecyclerView)
        // A new, empty adapter every time the dialog is created, e.g. after recreation, so
        // loadData has to fill it each time.
        adapter = MyDynamicWidgetRecyclerAdapter(requireContext(), MyMapperContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // Runs after the adapter is attached and before initDialog, so the rows are in place when
        // the dialog is built.
        loadData()

        return initDialog(layout)
    }
}
