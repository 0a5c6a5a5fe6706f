package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

object IntentUtils {

    /**
     * Opens [url]. With [preferInApp] any app that claims the link (e.g. the Facebook or YouTube
     * app) may take it; otherwise it goes to a browser.
     */
    fun browseURL(url: String, preferInApp: Boolean = false): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (!preferInApp) {
            // The selector limits the choice to browser apps while the data stays the url.
            intent.selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
        }
        return intent
    }

    /** Opens the dialer with the number filled in; it does not place the call. */
    fun callPhoneNumber(phoneNumber: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))

    /** A new e-mail to [email] in an e-mail app; a null address leaves the recipient empty. */
    fun sendEmail(email: String?): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${email ?: ""}"))

    /**
     * Starts [intent] and returns whether it started; a null intent or no app to handle it gives
     * false instead of a crash. A non-Activity context starts it in a new task.
     */
    fun startSafe(context: Context, intent: Intent?): Boolean {
        if (intent == null) return false
        // The caller's intent itself gets the flag.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}

/** [IntentUtils.startSafe], callable from any receiver. */
fun Any.startSafe(context: Context, intent: Intent?): Boolean = IntentUtils.startSafe(context, intent)

/** [IntentUtils.startSafe] with the fragment's context; false while it has none. */
fun Any.startSafe(fragment: Fragment, intent: Intent?): Boolean =
    fragment.context?.let { IntentUtils.startSafe(it, intent) } ?: false
