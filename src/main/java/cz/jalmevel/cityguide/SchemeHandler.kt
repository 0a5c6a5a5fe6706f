/*
 * Turns app urls into actions or screens. parseUrl splits a url into its scheme, its authority and
 * its query parameters, held together in a ParsedUrl. NavigationController then calls
 * shouldShowLeaveDialog, handleSpecials and getSectionFragment in that order. Urls with the
 * "cityguide" scheme and the phone, open or link authority become a call, an app launch or a
 * database lookup. Other "cityguide" authorities map to fragments, and urls with any other scheme
 * open in a browser or custom tab. handleLink reads the database on the IO dispatcher and comes
 * back to Main to navigate.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment

import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.DebugHtmlFragment
import cz.jalmevel.cityguide.fragment.DeeplinkDemoFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.PinpointFragment
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.startSafe

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class SchemeHandler {


    companion object {

        /**
         * Returns null for a null or empty url. A malformed url is logged and rethrown as a plain
         * Exception, so callers must catch it; NavigationController turns it into a null
         * ParsedUrl.
         */
        fun parseUrl(url: String?) : ParsedUrl? {
            if (url.isNullOrEmpty()) return null

            val uri = try { URI.create(url) } catch (ex: IllegalArgumentException) { Timber.e("Invalid url: $url"); throw Exception("Url couldnt be parsed") }


            // The query is parsed from the whole url string. Unregistered keys are allowed, so
            // every parameter such as "guid", "url" or "number" is kept without declaring it
            // first.
            val params = UrlQuerySanitizer().apply {
                allowUnregisteredParamaters = true
                // The default value sanitizer turns '&', '%', spaces and non-ASCII letters into '_'; url values need them.
                unregisteredParameterValueSanitizer = UrlQuerySanitizer.getAllButNulLegal()
                parseUrl(url)
            }


            val scheme = uri.scheme
            val urlBody = uri.authority
            return ParsedUrl(url, scheme, urlBody, params)
        }

        fun shouldShowLeaveDialog(url: ParsedUrl?): Boolean {

            if (c.useLeaveAppDialog && url != null
                && (url.scheme != "cityguide" || url.authority == "open" )) {
                return true
            } else {
                return false
            }

        }

        /**
         * True means the url was fully handled here. False tells NavigationController to open the
         * fragment from getSectionFragment instead. A null url gives false.
         */
        fun handleSpecials(url: ParsedUrl?, navigator: NavigationController): Boolean {
            if (url == null) return false

            when (url.scheme to url.authority) {
                "cityguide" to "phone" -> { handlePhone(url.params); return true }
                "cityguide" to "open" -> { handleOpen(url.params); return true }
                "cityguide" to "link" -> { handleLink(url.params, navigator); return true }
            }
            // The remaining "cityguide" authorities name screens, so they are left to
            // getSectionFragment.
            if (url.scheme == "cityguide") return false

            // The authority is matched as a substring, so "m.youtube.com" takes the youtube
            // branch. These three hosts go through browseURL with preferInApp; every other
            // external url opens in a custom tab tinted with the primary colour. Every
            // non-"cityguide" url ends with true.
            if (url.authority?.contains("facebook") == true) {
                startSafe(appContext, IntentUtils.browseURL(url.orig, preferInApp = true))
            } else if (url.authority?.contains("youtube") == true) {
                startSafe(appContext, IntentUtils.browseURL(url.orig, preferInApp = true))
            } else if (url.authority?.contains("instagram") == true) {
                startSafe(appContext, IntentUtils.browseURL(url.orig, preferInApp = true))
            } else {
                ChromeTabUtils.launch(url.orig, appContext.getETColor(R.color.primaryEtColor))
            }
            return true
        }

        fun getSectionFragment(swc: SectionBrief? = null, parsedUrl: ParsedUrl? = null): Fragment? {

            // Uses parsedUrl when one is given, else parses the section's own url. If there is no
            // url, or parsing throws, it falls back to the section's general list, or to null when
            // there is no section.
            val url = try { parsedUrl ?: parseUrl(swc?.url) ?: return swc?.let { getGeneralListFragment(it) } } catch (ex: Exception) { return swc?.let { getGeneralListFragment(it) } }

            // Authorities that work on a section return null when swc is null. A scheme other than
            // "cityguide" also opens the general list. An unknown "cityguide" authority falls
            // through to the check below.
            when (url.scheme) {
                "cityguide" -> when (url.authority) {
                    "home" -> return appContext.getFragmentX(R.string.dashboard_default_class)
                    "about" -> return AboutFragment()
                    "defects" -> return DefectsListFragment()
                    "survey" -> return swc?.let { BlockCleaningFragment.newInstance(it) }
                    "oldsurvey" -> return swc?.let { getGeneralListFragment(it) }
                    "newevents" -> return swc?.let { NewEventsFragment.newInstance(it) }
                    "addEvent" -> return EventFragment()
                    "feelingMap" -> return swc?.let { FeelingMapFragment.newInstance(it) }
                    "blockCleaning" -> return swc?.let { BlockCleaningFragment.newInstance(it) }
                    "pureBlock" -> return swc?.let { PureBlockFragment.newInstance(it) }
                    "parking" -> {
                        // The parking and mhdPositions maps need no section: rid stays null and
                        // the title falls back to "".
                        return SectionMapFragment.newInstance(
                            rid = swc?.guid, title = swc?.title ?: "",
                            geoJsonUrl = null, parkingUrl = c.parkingUrl, hasMhdLayer = true
                        )
                    }
                    "mhdPositions" -> {
                        return SectionMapFragment.newInstance(
                            rid = swc?.guid, title = swc?.title ?: "",
                            geoJsonUrl = null, mhdUrl = c.mhdUrl, hasMhdLayer = true
                        )
                    }
                    "containers" -> {
                        // Unlike parking, the containers map is only built when a section is
                        // given.
                        return swc?.let {
                            SectionMapFragment.newInstance(
                                rid = it.guid, title = it.title ?: "",
                                geoJsonUrl = null
                            )
                        }
                    }
                    "mapbox" -> return swc?.let { AdvancedMapFragment.newInstance(it) }
                    "profile" -> return appContext.getFragmentX(
                        R.string.profile_default_class
                    )
                    "section" -> return swc?.let { getGeneralListFragment(it) }
                    "settings" -> return SettingsFragment()
                    "noticeboard" -> return PinpointFragment()
                    "search" -> return SearchListFragment()
                    "demo_deeplink" -> return DeeplinkDemoFragment()
                    "video" -> return VideoFragment.newInstance(url.params.getValue("url"))
                    "debugTextBlocks" -> return DebugHtmlFragment()
                }
                else -> return swc?.let { getGeneralListFragment(it) }
            }
            // Reached only for an unmatched "cityguide" authority. With no section, dev or debug
            // builds show a toast and null is returned; otherwise the section's general list is
            // opened.
            if (swc == null) {
                if (DevPrefs.isDevOrDebug()) {
                    Toast.makeText(
                        appContext,
                        "Sekce ($swc, $url) nebyla nalezena", Toast.LENGTH_SHORT
                    ).show()
                }
                return null
            } else {
                return getGeneralListFragment(swc)
            }
        }

        /**
         * The list class name comes from a string resource and is created reflectively by
         * getFragmentX, so it needs a public no-argument constructor. If it can't be created, the
         * result is null. The section travels in the bundle under "BUNDLE_KEY_SECTION".
         */
        fun getGeneralListFragment(swc: SectionBrief) : Fragment? {
            return appContext.getFragmentX(
                R.string.list_default_class, Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", swc ) })
        }


        fun handlePhone(params: UrlQuerySanitizer) {
           try {
               // A missing "number" parameter, or a failure while building or starting the call
               // intent, ends in the same toast.
               val phoneNumber = params.getValue("number") ?: throw Exception("Number parameter not found")
               IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(phoneNumber))
           } catch (ex: Exception) {
               Toast.makeText(appContext, "Nelze vytočit požadované číslo", Toast.LENGTH_SHORT).show()
           }
        }


        fun handleOpen(params: UrlQuerySanitizer) {
            try {
                val packageName = params.getValue("androidPackage") ?: throw Exception("AndroidPackage parameter not found")
                // An installed package gets its launch intent with the launcher category. A
                // package with no launch intent gets its store page instead, and any exception
                // shows a toast.
                var intent : Intent? = appContext.packageManager.getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    if (intent == null) {
                        intent = openAppStore(packageName)
                    }
                } else {
                    intent = openAppStore(packageName)
                }
                startSafe(appContext, intent)
            } catch (ex: Exception) {
                Toast.makeText(appContext, "Nelze otevřít aplikaci třetí strany.", Toast.LENGTH_SHORT).show()
            }
        }

        private fun openAppStore(applicationId: String) : Intent {
            return Intent(Intent.ACTION_VIEW).apply {
                // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
                // application context, not from an activity.
                data = Uri.parse("market://details?id=$applicationId")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }



        //cityguide://link?guid=343&url=https%3A%2F%2Fcity.example
        fun handleLink(params: UrlQuerySanitizer, navigator: NavigationController) {
            // A missing or non-numeric guid becomes -1, and a missing url becomes "-1".
            // handleLinkRequest treats a url of "-1" as no url and shows a toast instead of
            // navigating.
            val guid = params.getValue("guid")?.toLongOrNull() ?: -1
            val url = params.getValue("url") ?: "-1"

            // The database read runs on the IO dispatcher, so handleLink returns at once and
            // navigation happens later.
            GlobalScope.launch(Dispatchers.IO) {
                handleLinkRequest(guid, url, navigator)
            }
        }

        /**
         * Opens the section with the guid or, failing that, with the url; a url of no section is
         * opened as a link. Reads the database, so it runs off the main thread; navigates on it.
         */
        suspend fun handleLinkRequest(guid: Long, url: String, navigator: NavigationController) {
            val section: SectionBrief? = App.database.sectionDao().loadBriefByGuidOrUrl(guid, url)
            // Navigation touches the activity's fragment manager and dialogs, so it switches back
            // to the main thread first.
            withContext(Dispatchers.Main) {
                if (section != null) {
                    navigator.navigate(section)
                } else if (url != "-1") {
                    navigator.navigate(url)
                } else {
                    Toast.makeText(appContext, "Odkaz nebyl nalezen", Toast.LENGTH_SHORT).show()
                }
            }
        }




    }

}
