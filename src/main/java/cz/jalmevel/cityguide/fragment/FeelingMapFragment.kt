/*
 * Shows a section's feeling kinds as buttons with their vote counts, lets a tap send one at the
 * device's last known position, and opens the map of placed feelings. showData starts two
 * independent requests, one for the kinds and one for the placed-feelings GeoJSON. Each response
 * stores its part in a field and calls showFeelings, which rebuilds the whole list from both
 * fields, so the list comes out right whichever answer arrives first. A sent feeling calls
 * showData again, which refreshes the votes and the count.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.FeelingType
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import org.json.JSONException
import org.json.JSONObject

/**
 * The feelings map of a section: the kinds of feeling with their votes, a tap placing one at the
 * device's position, and the placed feelings (GeoJSON of the feelings service) on a map.
 */
class FeelingMapFragment : SectionWidgetFragment() {

    /**
     * Kinds of feeling from the last successful load; while this is null, showFeelings draws
     * nothing.
     */
    private var types: List<FeelingType>? = null
    /** Number of placed feelings; null until loaded. */
    private var feelingsCount: Int? = null

    override fun showData() {
        w.showLoading()
        // Only this answer hides the loading indicator and can show the error screen; a failed
        // count load leaves the list as it is.
        observeOnce(CityguideClient.feelingsInstance.getFelingTypes(), Observer { response ->
            w.hideLoading()
            when (response) {
                is ApiSuccessResponse -> {
                    types = response.body
                    showFeelings()
                }
                is ApiErrorResponse -> showError(response.isNetworkUnavailable)
            }
        })
        observeOnce(CityguideClient.feelingsInstance.getFelings(), Observer { response ->
            if (response is ApiSuccessResponse) {
                // The count is the length of the GeoJSON features array; a body without that
                // array, or one that is not JSON, gives null, and the map button then shows its
                // plain title.
                feelingsCount = try {
                    JSONObject(response.body).optJSONArray("features")?.length()
                } catch (e: JSONException) {
                    null
                }
                showFeelings()
            }
        })
    }

    private fun showFeelings() {
        // If the count arrives first, nothing is drawn yet, and this call picks up the stored
        // count once the kinds come. Answers can land after the screen is detached, hence the
        // isAdded check.
        val types = types ?: return
        if (!isAdded) return
        val model = MyDynamicWidgetListModel()
        model.add(W.baseTextWidget(getString(R.string.feeling_intro)))
        types.forEach { type ->
            model.add(W.basicButtonWidget().apply {
                title = type.name ?: ""
                // A kind with no vote count shows 0.
                subtitle = getString(R.string.feeling_votes, type.voteCount ?: 0)
                onClickListener = View.OnClickListener { addFeeling(type) }
            })
        }
        model.add(W.basicButtonWidget().apply {
            title = feelingsCount?.let { getString(R.string.feeling_map_count, it) } ?: getString(R.string.feeling_map)
            onClickListener = View.OnClickListener {
                navigator?.navigate(SectionMapFragment.newInstance(
                    rid = section.guid, title = sectionTitle, geoJsonUrl = c.feelingsUrl + FEELINGS_PATH))
            }
        })
        w.adapter?.updateData(model)
    }

    private fun showError(offline: Boolean) {
        if (!isAdded) return
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(W.baseTextWidget(getString(if (offline) R.string.error_no_internet_general else R.string.feeling_error)))
        })
        // Loaded again once the connection is back.
        if (offline) registerRefreshObserver()
    }

    /** Places a feeling of [type] at the device's position, with an optional note. */
    private fun addFeeling(type: FeelingType) {
        // Without the location permission, lastKnownLocation asks for it and returns null, so this
        // tap only shows the toast; a later tap goes on once the permission is granted.
        val location = lastKnownLocation()
        if (location == null) {
            context?.toast(getString(R.string.feeling_no_location))
            return
        }
        val input = EditText(requireContext()).apply { hint = getString(R.string.feeling_note) }
        AlertDialog.Builder(requireContext())
            .setTitle(type.name)
            .setView(input)
            .setPositiveButton(R.string.feeling_send) { _, _ ->
                val note = input.text.toString().takeIf { it.isNotBlank() }
                // The position sent is the one read when the kind was tapped, not when the dialog
                // is confirmed; a blank note is sent as null.
                observeOnce(CityguideClient.feelingsInstance.addFeeling(type.id, location.latitude, location.longitude, note),
                    Observer { response ->
                        when (response) {
                            is ApiSuccessResponse -> {
                                context?.toast(getString(R.string.feeling_sent))
                                // Reloads both the kinds and the count so that the new vote and
                                // the new feeling show.
                                showData()
                            }
                            is ApiErrorResponse -> context?.toast(getString(R.string.feeling_error))
                        }
                    })
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        /** Path of the placed feelings (GeoJSON) on c.feelingsUrl, as CityguideClient.getFelings. */
        const val FEELINGS_PATH = "feelings"

        fun newInstance(section: SectionBrief): FeelingMapFragment {
            return FeelingMapFragment().apply {
                // The section travels in the arguments so that it survives re-creation of the
                // fragment.
                arguments = Bundle().apply { putSerializable(BUNDLE_KEY_SECTION, section) }
            }
        }
    }
}
