/*
 * Submits a rating when the dialog is clicked. The GUID comes from the owner fragment's arguments
 * and the score from its rating widget; if either is missing the click does nothing, and a missing
 * description is sent as empty. The result is observed once it finishes, tied to the fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.preparator.RatingRepository
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished

/**
 * Click listener for rating dialog
 */
internal class RatingDialogClickListener : View.OnClickListener {

    val owner: RatingDialogInitListener

    constructor(owner: RatingDialogInitListener) {
        this.owner = owner
    }

    override fun onClick(view: View) {
        val guid = owner.fragment.arguments?.getString("ET_GUID")
        guid ?: return
        val rating = owner.fragment.ratingWidget?.getRating()?.toInt() ?: return
        val desc = owner.fragment.ratingWidget?.getDescription() ?: ""

        val repository = RatingRepository()
        repository.addRating(guid, rating, desc). observeOnceWhenFinished(
                owner.fragment,
                RatingResultObserver(guid, this)
        )
    }

}
