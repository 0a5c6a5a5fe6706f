package cz.jalmevel.et_kutils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Toast

/** VISIBLE or GONE. */
fun View.visible(visible: Boolean) {
    // GONE frees the view's space in the layout; INVISIBLE is never set.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** One value pads all four sides; four values are left, top, right, bottom. */
fun View.setPadding(padding: List<Int>) {
    // Any size but 1 is read as four values; fewer than four throws IndexOutOfBoundsException,
    // extra ones are ignored.
    if (padding.size == 1) {
        setPadding(padding[0], padding[0], padding[0], padding[0])
    } else {
        setPadding(padding[0], padding[1], padding[2], padding[3])
    }
}

fun Context.toast(text: CharSequence) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/** Toast through [appContext], for callers without a Context. */
fun toast(text: CharSequence) {
    // Throws while appContext is not yet set.
    appContext.toast(text)
}

/** A message with a single OK button that only closes it. */
fun Context.showOkDialog(title: String, message: String) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        .show()
}

/**
 * The JvmName keeps this apart from the extension, which compiles to the same Java signature.
 */
@JvmName("showOkDialogFor")
fun showOkDialog(context: Context, title: String, message: String) {
    context.showOkDialog(title, message)
}

/** Ano/Ne question; a missing [noClicked] just closes the dialog. */
fun Context.showYesNoDialog(
    title: String,
    message: String,
    yesClicked: (DialogInterface, Int) -> Unit,
    noClicked: ((DialogInterface, Int) -> Unit)? = null
) {
    // Needs an Activity context; a dialog cannot be shown from appContext.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.kutils_yes) { dialog, which -> yesClicked(dialog, which) }
        .setNegativeButton(R.string.kutils_no) { dialog, which ->
            if (noClicked != null) noClicked(dialog, which) else dialog.dismiss()
        }
        .show()
}
