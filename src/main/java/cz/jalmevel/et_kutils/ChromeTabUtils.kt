package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object ChromeTabUtils {

    /**
     * Opens [url] in a Custom Tab with the given toolbar colour. Without an Activity context the
     * tab is started in a new task.
     */
    fun launch(url: String, toolbarColor: Int, context: Context = appContext) {
        val customTabsIntent = CustomTabsIntent.Builder().setToolbarColor(toolbarColor).build()
        // A non-Activity context such as appContext needs NEW_TASK, or starting the activity
        // throws.
        if (context !is Activity) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }
}
