package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Sets the send button of the shown rating dialog to [RatingDialogClickListener].
 */
internal class RatingDialogInitListener(val fragment: RatingDialogFragment) : DialogInterface.OnShowListener {

    /**
     * Replacing the button's click listener stops the default dismiss on a click.
     */
    override fun onShow(dialog: DialogInterface) {
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(RatingDialogClickListener(this))
    }
}
