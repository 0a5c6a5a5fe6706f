/*
 * Builds the settings list from the categories in c.settingsCategories, adding a header before
 * each known category and that category's rows after it. Categories with an unknown name are
 * skipped together with their rows, and so is the debug category outside dev and debug builds. A
 * notification row flips its key in the localized notification set of CityguidePrefs and redraws
 * only itself. A debug row sets the feed, starts an import or adds a test url, then rebuilds the
 * whole list through showData.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.text.InputType
import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideImporter
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget

/**
 * Settings, by the categories of c.settingsCategories in their order: "notifikace" (a switch per
 * entry), "aplikace" (about the app), "debug" (the feed to import, dev and debug builds only) and
 * "verze" (the app version). Other categories are not shown.
 */
class SettingsFragment : BaseDynamicWidgetFragmentV2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.settings_title)
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        // first tracks the first header actually added, not the first category, so a skipped
        // leading category does not take the flag.
        var first = true
        c.settingsCategories.categories.forEach { (category, entries) ->
            val title = when (category) {
                CATEGORY_NOTIFICATIONS -> getString(R.string.settings_notifications)
                CATEGORY_APP -> getString(R.string.settings_app)
                // A null title skips the whole category through the elvis return below, so its
                // rows are never added.
                CATEGORY_DEBUG -> if (DevPrefs.isDevOrDebug()) getString(R.string.settings_debug) else null
                CATEGORY_VERSION -> getString(R.string.settings_version)
                else -> null
            } ?: return@forEach
            model.add(W.listHeaderWidget(title, first))
            first = false
            // Only categories with a non-null title reach this when, so it needs no else branch.
            when (category) {
                // entries may be null, and then the header stands alone with no switches.
                CATEGORY_NOTIFICATIONS -> entries?.forEach { (key, label) -> addNotificationSwitch(model, key, label) }
                CATEGORY_APP -> model.add(W.basicButtonWidget().apply {
                    this.title = getString(R.string.settings_about)
                    onClickListener = View.OnClickListener { navigator?.navigate(AboutFragment()) }
                })
                CATEGORY_DEBUG -> addDebugFeeds(model)
                CATEGORY_VERSION -> model.add(W.baseTextWidget(versionText()))
            }
        }
        // The new model replaces all adapter data, so each showData call rebuilds every row from
        // the current preferences.
        w.adapter?.updateData(model)
    }

    /** A row switching the notifications of [key]; the on state is kept in CityguidePrefs. */
    private fun addNotificationSwitch(model: MyDynamicWidgetListModel, key: String, label: String) {
        model.add(W.basicButtonWidget().apply {
            hideArrow = true
            title = label
            subtitle = switchText(key)
            onClickListener = View.OnClickListener {
                // The state is read from CityguidePrefs on each tap, so the tap toggles what is
                // stored, whatever the subtitle shows.
                if (key in CityguidePrefs.getLocalizedNotif()) {
                    CityguidePrefs.removeLocalizedNotif(key)
                } else {
                    CityguidePrefs.addLocalizedNotif(key)
                }
                subtitle = switchText(key)
                // Only this row is redrawn. Other rows keep their widgets.
                w.adapter?.updateWidget(this)
            }
        })
    }

    /**
     * Reads the same set that the click handler changes, so the text follows the stored state.
     */
    private fun switchText(key: String) = getString(
        if (key in CityguidePrefs.getLocalizedNotif()) R.string.settings_switch_on else R.string.settings_switch_off)

    /**
     * The configured feeds and the ones added here; a tap imports that feed into the database and
     * keeps it as the feed for this run.
     */
    private fun addDebugFeeds(model: MyDynamicWidgetListModel) {
        (c.importDebugUrls + CityguidePrefs.getTestXmlUrls()).distinct().forEach { url ->
            model.add(W.basicButtonWidget().apply {
                hideArrow = true
                title = url
                // Marks the feed named by c.preparatorUrl. The rebuild after a tap moves the mark
                // to the tapped url.
                subtitle = if (url == c.preparatorUrl) getString(R.string.settings_debug_current) else null
                onClickListener = View.OnClickListener {
                    // The url is stored before showData runs so that the rebuilt list marks it.
                    // The import runs in the background and may still be going when the list is
                    // redrawn.
                    c.preparatorUrl = url
                    CityguideImporter.start(url)
                    context?.toast(getString(R.string.settings_debug_importing))
                    showData()
                }
            })
        }
        // The field is kept in urlWidget so the add button below can read its text.
        val urlWidget = EditTextWidget().apply {
            title = getString(R.string.settings_debug_url)
            inputType = InputType.TYPE_TEXT_VARIATION_URI
        }
        model.add(urlWidget)
        model.add(W.basicButtonWidget().apply {
            title = getString(R.string.settings_debug_add)
            onClickListener = View.OnClickListener {
                val url = urlWidget.textValue.trim()
                // Input that is empty after trimming adds nothing and leaves the list as it is.
                if (url.isNotEmpty()) {
                    CityguidePrefs.addTestXmlUrl(url)
                    // The rebuild lists the new url through getTestXmlUrls. distinct drops it if
                    // it is already among the configured feeds.
                    showData()
                }
            }
        })
    }

    private fun versionText(): String {
        val context = requireContext()
        // Flags 0 asks for the plain package info, which already carries the version name and
        // code.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // The deprecated int versionCode is read on purpose. A missing versionName shows as empty
        // text.
        @Suppress("DEPRECATION")
        return getString(R.string.settings_version_text, info.versionName ?: "", info.versionCode)
    }

    companion object {
        /**
         * These must equal the category keys in c.settingsCategories, because other keys are not
         * shown.
         */
        const val CATEGORY_NOTIFICATIONS = "notifikace"
        const val CATEGORY_APP = "aplikace"
        const val CATEGORY_DEBUG = "debug"
        const val CATEGORY_VERSION = "verze"
    }
}
