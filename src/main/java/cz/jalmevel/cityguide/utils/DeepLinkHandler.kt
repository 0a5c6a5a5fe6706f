/*
 * Reads incoming dynamic links to get an item id, and builds short share links for items.
 * handleDeeplink resolves the intent's link asynchronously and passes a numeric id to the callback
 * only when the path ends in guid followed by a number. shareItem builds a long link with preview
 * metadata, adds a fallback URL, shortens it and then opens a share chooser. The listeners in both
 * methods are tied to the given activity.
 */
package cz.jalmevel.cityguide.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.Item

class DeepLinkHandler {
    companion object {
        fun handleDeeplink(activity: Activity, callback: (Long)->Unit, intent: Intent) {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(activity) { pendingDynamicLinkData ->
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }

                // Reversing, taking two and then the last item picks the second-to-last segment.
                // For example, /guid/123 gives guid.
                deepLink?.pathSegments?.takeIf {
                    "guid" == it?.mapIndexed { index, s ->
                        s
                    }?.reversed()?.take(2)?.lastOrNull()
                }?.let {
                    // A path that is only /guid also passes the check above, so this size test is
                    // what needs a segment after it.
                    if (it.size > 1) {
                        // If the last segment is not numeric, the callback is not called.
                        it.last()?.toLongOrNull()?.let {
                            callback(it)
                        }
                    }
                }


            }
                    .addOnFailureListener(activity) { e -> }
        }

        fun shareItem(context: Activity, item: Item, onFinish: ()->Unit) {
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse("${c.deeplinkUrl}/${item.guid}"))
                    .setDomainUriPrefix(c.deeplinkUrl)
                    .setIosParameters(DynamicLink.IosParameters.Builder(c.iosPackage).build())
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
                    .setSocialMetaTagParameters(
                            DynamicLink.SocialMetaTagParameters.Builder()
                                    .setTitle(item.title ?: "")
                                    .setDescription(item.text?.take(500) ?: "")
                                    .also { builder ->
                                        item.thumbnailPath?.let {
                                            // The preview image is set only when the item has a
                                            // thumbnail path.
                                            builder.setImageUrl(Uri.parse(it.value))
                                        }
                                    }
                                    .build()
                    )
                    .buildDynamicLink().let {
                        // Any item URL starting with http, which includes https, becomes the
                        // fallback. Otherwise the configured fallback URL is used.
                        val fallback = if (item.url?.startsWith("http") == true) item.url else c.deeplinkFallbackUrl
                        // The ofl parameter is appended, encoded, to the built long link before it
                        // is shortened.
                        val fullUrl = Uri.parse(it.uri.toString() + "&ofl=${Uri.encode(fallback)}")
                        // The long link with ofl appended is sent off again to be shortened with
                        // the SHORT suffix. The result arrives in the completion listener.
                        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(fullUrl).buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener {
                            if (it.isSuccessful) {
                                val shareIntent = Intent()
                                shareIntent.action = Intent.ACTION_SEND
                                // If no short link comes back, the chooser still opens, but with
                                // no text.
                                it.result.shortLink?.let { shareIntent.putExtra(Intent.EXTRA_TEXT, it.toString()) }
                                shareIntent.type = "text/plain"
                                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)))
                            } else {
                                // onFinish is called only here, when shortening fails. The success
                                // path opens the chooser and does not call it.
                                onFinish.invoke()
                            }
                        }
                    }
        }
    }
}
