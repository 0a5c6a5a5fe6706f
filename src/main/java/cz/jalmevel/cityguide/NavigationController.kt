package cz.jalmevel.cityguide

import android.content.Context
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.IRefreshDelegate
import cz.jalmevel.cityguide.fragment.ListFragmentSimpleMHD
import cz.jalmevel.cityguide.fragment.ProfileNotVerifiedFragment
import cz.jalmevel.cityguide.fragment.RatingDialogFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SurveyFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.observeOnce

/**
 * Instantiates the fragment whose fully qualified class name is stored in a string resource, so
 * the concrete screen can be swapped per build by resource. Requires a public no-arg constructor;
 * returns null if the class is missing, has no such constructor, throws, or is not a T.
 */
inline fun <reified T : Fragment> Context.getFragment(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): T? {
    val fragmentClassName = getString(fragmentClassNameRes)
    try {
        val fragmentClass = Class.forName(fragmentClassName)
        val fragmentCtor = fragmentClass.getConstructor()
        val fragment = fragmentCtor.newInstance()
        (fragment as? T)?.let { _fragment ->
            if (argsBundle != null) {
                // A null bundle leaves any arguments the constructor set untouched.
                _fragment.arguments = argsBundle
            }
            return _fragment
        }
    } catch (ex: Exception) {
        return null
    }
    return null
}

/**
 * Same as the resource variant, but takes the class name directly.
 */
inline fun <reified T : Fragment> Context.getFragment(fragmentClassName: String, argsBundle: Bundle? = null): T? {
    try {
        val fragmentClass = Class.forName(fragmentClassName)
        val fragmentCtor = fragmentClass.getConstructor()
        val fragment = fragmentCtor.newInstance()
        (fragment as? T)?.let { _fragment ->
            if (argsBundle != null) {
                _fragment.arguments = argsBundle
            }
            return _fragment
        }
    } catch (ex: Exception) {
        return null
    }
    return null
}

/**
 * Non-reified variant callable from non-inline code; only checks that the instance is a Fragment.
 */
fun Context.getFragmentX(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): Fragment? {
    val fragmentClassName = getString(fragmentClassNameRes)
    try {
        val fragmentClass = Class.forName(fragmentClassName)
        val fragmentCtor = fragmentClass.getConstructor()
        val fragment = fragmentCtor.newInstance()
        (fragment as? Fragment)?.let { _fragment ->
            if (argsBundle != null) {
                _fragment.arguments = argsBundle
            }
            return _fragment
        }
    } catch (ex: Exception) {
        return null
    }
    return null
}

/**
 * Opens the screens of MainActivity: each new screen replaces the shown one in R.id.container and
 * goes on the back stack. Screens named by url go through SchemeHandler; screens of database
 * content are opened once the content is loaded.
 */
class NavigationController(private val activity: FragmentActivity) {

    fun navigate(fragment: Fragment?) {
        if (fragment == null) return
        if (activity.supportFragmentManager.isStateSaved) return
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    /**
     * Opens the section the url belongs to, or, for a url of no section, what the url names.
     */
    fun navigate(url: String?) {
        if (url.isNullOrBlank()) return
        App.database.sectionDao().loadBriefByUrl(url).observeOnce(Observer { section ->
            if (section != null) {
                navigate(section)
            } else {
                val parsedUrl = try { SchemeHandler.parseUrl(url) } catch (ex: Exception) { null }
                open(parsedUrl) { SchemeHandler.getSectionFragment(parsedUrl = parsedUrl) }
            }
        })
    }

    /**
     * Opens the screen for the section's url; links out of the app and special actions are
     * handled by SchemeHandler instead.
     */
    fun navigate(section: SectionBrief?) {
        if (section == null) return
        val parsedUrl = try { SchemeHandler.parseUrl(section.url) } catch (ex: Exception) { null }
        open(parsedUrl) { SchemeHandler.getSectionFragment(section, parsedUrl) }
    }

    fun navigateToSection(guid: Long) {
        App.database.sectionDao().loadBriefByGuid(guid).observeOnce(Observer { section ->
            navigate(section)
        })
    }

    /**
     * Opens the detail of the item, or of the item with the guid. The colour is the section's
     * colour, else the header's, else the default.
     */
    fun navigateToDetail(item: ItemFull? = null, guid: Long? = null, headerColor: Int? = null, sharable: Boolean? = null, sectionColor: Int? = null) {
        val color = sectionColor ?: headerColor
        navigate(
            if (color != null) DetailFragment.newInstance(item, guid, color, sharable)
            else DetailFragment.newInstance(item, guid, sharable = sharable)
        )
    }

    fun navigateToBooking(guid: Long) {
        loadItem(guid) { item -> navigateToBookings(item) }
    }

    fun navigateToBookings(item: ItemFull) {
        navigate(BookingFragment.newInstance(item))
    }

    fun navigateToBusDepartures(guid: Long) {
        loadItem(guid) { item -> navigate(ListFragmentSimpleMHD.newInstance(item)) }
    }

    fun navigateToDefect(guid: Long) {
        navigate(DefectsListFragment.newInstance(guid))
    }

    fun navigateToSurvey(guid: Long) {
        navigate(SurveyFragment.newInstance(guid))
    }

    /**
     * Shows the items on a map, with the route file when one is given.
     */
    fun navigateToSectionMapFragment(items: ArrayList<ItemFull>, sectionTitle: String, sectionColor: Int, mapBoxFilePath: String? = null) {
        navigate(SectionMapFragment.newInstance(items, sectionTitle, sectionColor, mapBoxFilePath))
    }

    fun navigateToProfileNotVerified() {
        navigate(ProfileNotVerifiedFragment())
    }

    /**
     * Shows the rating dialog for the rated guid; the delegate is told when a rating was sent.
     */
    fun navigateToRatingDialogFragment(guid: String, refreshDelegate: IRefreshDelegate) {
        if (activity.supportFragmentManager.isStateSaved) return
        RatingDialogFragment.newInstance(guid, refreshDelegate)
            .show(activity.supportFragmentManager, "RatingDialogFragment")
    }

    /**
     * Asks first when the url leaves the app; then lets SchemeHandler handle the url, else opens the
     * screen that fragment() gives.
     */
    private fun open(parsedUrl: ParsedUrl?, fragment: () -> Fragment?) {
        val go = {
            if (!SchemeHandler.handleSpecials(parsedUrl, this)) {
                navigate(fragment())
            }
        }
        if (SchemeHandler.shouldShowLeaveDialog(parsedUrl)) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.leave_app_question)
                .setPositiveButton(R.string.ok) { _, _ -> go() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            go()
        }
    }

    private fun loadItem(guid: Long, onLoaded: (ItemFull) -> Unit) {
        App.database.itemDao().loadByGuids(listOf(guid)).observeOnce(Observer { items ->
            items?.firstOrNull()?.let(onLoaded)
        })
    }
}
