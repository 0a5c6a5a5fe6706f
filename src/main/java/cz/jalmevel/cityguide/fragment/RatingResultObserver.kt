package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.toast
import okhttp3.ResponseBody
import timber.log.Timber

/**
 * Result of sending a rating: on success the opener refreshes its ratings and the dialog closes;
 * on an error the dialog stays open with a message, so the user can send again.
 */
internal class RatingResultObserver(private val guid: String, private val listener: RatingDialogClickListener) :
    Observer<Resource<ResponseBody>> {

    override fun onChanged(resource: Resource<ResponseBody>) {
        val fragment = listener.owner.fragment
        when (resource.status) {
            Status.SUCCESS -> {
                // A dialog recreated without a delegate refreshes nothing.
                fragment.refreshDelegate?.refresh()
                // The answer can arrive after the state was saved, when a plain dismiss would
                // throw.
                fragment.dismissAllowingStateLoss()
            }
            Status.ERROR -> {
                Timber.w("Rating of $guid not sent: ${resource.message}")
                fragment.context?.toast(fragment.getString(R.string.rating_dialog_error))
            }
            // Loading changes nothing; the dialog stays as it is.
            Status.LOADING -> Unit
        }
    }
}
