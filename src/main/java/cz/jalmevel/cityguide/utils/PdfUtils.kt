package cz.jalmevel.cityguide.utils

import android.content.Intent
import android.net.Uri
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.startSafe

object PdfUtils {
    /**
     * Opens the attachment's url in the app that views it; an attachment without a url does
     * nothing.
     */
    fun showPdf(attribute: Attribute) {
        val url = attribute.url ?: return
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startSafe(appContext, intent)
    }
}
