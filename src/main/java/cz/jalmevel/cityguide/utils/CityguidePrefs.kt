/*
 * Keeps the app's small persistent settings and per-item flags in two private SharedPreferences
 * files, both opened lazily through App.instance: one general file, and one for survey answers and
 * sent-survey markers. Each value has its own key constant and a getter and setter. Structured
 * values (filter maps, user info, notification times, survey answers and guid sets) pass through
 * TypeConvertors to and from JSON strings, while scalars use the native int, long, boolean and
 * string-set slots. Collection updates read the stored value, change it and write the whole value
 * back, and writes use apply(), so they show in memory at once.
 */
package cz.jalmevel.cityguide.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.UserInfo
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.TreeMap
import java.util.TreeSet

/**
 * The class holds no state of its own; callers use only the companion members.
 */
class CityguidePrefs {

    companion object {
        /**
         * Opened on first use, so App.instance must already be set before any member here runs;
         * the file name comes from a string resource.
         */
        private val prefs by lazy {
            val context = App.instance
            context.getSharedPreferences(
                context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE
            )
        }
        /**
         * A separate file for survey data, so these entries live apart from the general keys.
         */
        private val prefsSurvey by lazy {
            val context = App.instance
            context.getSharedPreferences(
                context.getString(R.string.preference_file_survey_key),
                Context.MODE_PRIVATE
            )
        }

        private const val NEW_EVENTS_FILTER = "NEW_EVENTS_FILTER"
        /**
         * Yields null when nothing is stored or when TypeConvertors returns null for the stored
         * JSON.
         */
        fun getNewEventsFilter(): TreeMap<String, Set<String>>? = TypeConvertors()
                .mapSSetSFromJson(prefs.getString(NEW_EVENTS_FILTER, null))

        // Property form of getNewEventsFilter(), under another JVM name than that function.
        val newEventsFilter: TreeMap<String, Set<String>>?
            @JvmName("newEventsFilterValue") get() = getNewEventsFilter()

        /**
         * Inserts only a key that is absent, yet always writes the map back. Example: with {"a":
         * {x}} stored, addNewEventsFilter("a", {y}) keeps {x}.
         */
        fun addNewEventsFilter(key: String, values: Set<String>) {
            val tm = getNewEventsFilter() ?: TreeMap()
            if (!tm.containsKey(key)) tm[key] = values
            setNewEventsFilter(tm)
        }

        /**
         * Removing a key that is not there still writes the map, so the preference exists
         * afterwards even if the map is empty.
         */
        fun removeNewEventsFilter(key: String) {
            val tm = getNewEventsFilter() ?: TreeMap()
            tm.remove(key)
            setNewEventsFilter(tm)
        }

        /**
         * Replaces the whole stored map; both helpers above depend on this full overwrite.
         */
        fun setNewEventsFilter(tm: TreeMap<String, Set<String>>) = with(prefs.edit()) {
            putString(NEW_EVENTS_FILTER, TypeConvertors().mapSSetSToJson(tm))
            apply()
        }

        private const val USER_INFO = "USER_INFO"
        /**
         * The getter hands the raw string to TypeConvertors, which gets null when nothing was
         * saved; the setter passes a null value on to userInfoToJson as well and stores what it
         * returns.
         */
        var userInfo: UserInfo?
            get() = prefs.getString(USER_INFO, null).let {
                val te = TypeConvertors()
                te.userInfoFromJson(it)
            }
            @SuppressLint("ApplySharedPref")
            set(info) {
                val te = TypeConvertors()
                val newValue = te.userInfoToJson(info)
                with(prefs.edit()) {
                    putString(USER_INFO, newValue)
                    apply()
                }
            }

        private const val FAVORITE_GUIDS = "FAVORITE_GUIDS"

        /**
         * Works on the fresh set built by the getter, then assigns it back; adding a guid already
         * present leaves the content the same but still rewrites it.
         */
        fun addFavoriteItem(guid:Long) = with(favoriteItems) {
            add(guid)
            favoriteItems = this
        }

        fun removeFavoriteItem(guid: Long) {
            with(favoriteItems) {
                remove(guid)
                favoriteItems = this
            }
        }

        // Function form of favoriteItems, under another JVM name than the property's getter.
        @JvmName("favoriteItemsValue")
        fun getFavoriteItems(): HashSet<Long> = favoriteItems

        /**
         * Stored as a string set because SharedPreferences has no slot for a set of longs. The
         * getter parses each string with toLong() into a new HashSet, so changes to the returned
         * set are lost until it is assigned back.
         */
        var favoriteItems: HashSet<Long>
        get() {
            val result = hashSetOf<Long>()
            prefs.getStringSet(FAVORITE_GUIDS, hashSetOf<String>())?.forEach {
                result.add(it.toLong())
            }
            return result
        }
        set(favorites) = with(prefs.edit()) {
            // Each long becomes its decimal text, e.g. 42 becomes "42", which the getter parses
            // back.
            val strings = hashSetOf<String>()
            favorites.forEach {
                strings.add(it.toString())
            }
            putStringSet(FAVORITE_GUIDS, strings)
            apply()
        }

        private const val LOCALIZED_NOTIF = "LOCALIZED_NOTIF"
        /**
         * Copies the stored set into a new HashSet before changing it, because the set returned by
         * getStringSet must not be modified.
         */
        fun addLocalizedNotif(name: String) = with(HashSet(getLocalizedNotif())) {
            add(name)
            // The core-ktx edit block commits the change with apply() when the block ends.
            prefs.edit {
                putStringSet(LOCALIZED_NOTIF, this@with)
            }
        }

        fun removeLocalizedNotif(name: String) = with(HashSet(getLocalizedNotif())) {
            remove(name)
            prefs.edit {
                putStringSet(LOCALIZED_NOTIF, this@with)
            }
        }

        /**
         * Falls back to an empty set both when the key is missing and when getStringSet returns
         * null.
         */
        fun getLocalizedNotif(): Set<String> =
                prefs.getStringSet(LOCALIZED_NOTIF, hashSetOf<String>()) ?: setOf()

        private const val NOTIFICATION_SHOWN = "NOTIFICATION_SHOWN"
        /**
         * If an entry for the guid exists, its shown time is set to now in place; otherwise a new
         * entry is appended. The whole list is then written back, but nothing is written if
         * geonotifTimeToJson returns null.
         */
        fun addNotificationShown(guid: Long) {
            val list = getNotificationSownList() ?: arrayListOf()
            val item = list.find { it.guid == guid }
            if (item != null) {
                item.setShownTime(Date().time)
            } else {
                list.add(GeonotifTime(guid, Date().time))
            }
            TypeConvertors().geonotifTimeToJson(list)?.let { json ->
                prefs.edit {
                    putString(NOTIFICATION_SHOWN, json)
                }
            }
        }

        fun getNotificationShown(guid: Long): GeonotifTime? {
            return getNotificationSownList()?.find { it.guid == guid }
        }

        /**
         * The list is copied into an ArrayList so that addNotificationShown can append to it.
         */
        fun getNotificationSownList(): ArrayList<GeonotifTime>? {
            val json = prefs.getString(NOTIFICATION_SHOWN, "")
            val list = TypeConvertors().geonotifTimeFromJson(json)
            return list?.let { ArrayList(it) }
        }

        private const val TUTORIAL_SHOWED = "TUTORIAL_SHOWED"
        /**
         * A one-way flag: nothing here clears it, so getTutorialShown stays true after the first
         * call.
         */
        fun setTutorialShown() = with(prefs.edit()) {
            putBoolean(TUTORIAL_SHOWED, true)
            apply()
        }

        fun getTutorialShown(): Boolean = prefs.getBoolean(TUTORIAL_SHOWED, false)

        private const val FIREBASE_AUTH_TOKEN = "FIREBASE_AUTH_TOKEN"
        /**
         * orEmpty turns a null from getString into an empty string, so callers always get a
         * non-null value.
         */
        fun getFirebaseAuthToken(): String = prefs.getString(FIREBASE_AUTH_TOKEN, "").orEmpty()

        fun setFirebaseAuthToken(token: String) = with(prefs.edit()) {
            putString(FIREBASE_AUTH_TOKEN, token)
            apply()
        }

        private const val LAST_VERSION = "LAST_VERSION"
        /**
         * Always writes the fixed value 1, so getLastVersion only shows whether this was ever
         * called.
         */
        fun setLastVersion() = with(prefs.edit()) {
            putInt(LAST_VERSION, 1)
            apply()
        }

        /**
         * -1 is the default for a missing key and becomes null, so null means setLastVersion has
         * never run.
         */
        fun getLastVersion() = prefs.getInt(LAST_VERSION, -1).let { if (it == -1) null else it }

        private const val NEW_MESSAGES_COUNT = "NEW_MESSAGES_COUNT"
        fun getNewMessagesCount() = prefs.getInt(NEW_MESSAGES_COUNT, 0)
        fun saveNewMessagesCount(count: Int) = with(prefs.edit()) {
            putInt(NEW_MESSAGES_COUNT, count)
            apply()
        }

        fun clearNewMessagesCount() = saveNewMessagesCount(0)



        private const val LAST_LAUNCHED_TIME = "LAST_LAUNCHED_TIME"

        /**
         * True only while no launch time has been saved, because getLastLaunched defaults to 0.
         */
        fun isFirstLaunch() = getLastLaunched() == 0L

        fun getLastLaunched(): Long {
            return prefs.getLong(LAST_LAUNCHED_TIME, 0)
        }

        /**
         * Defaults to the current time and stores it as milliseconds since the epoch.
         */
        fun saveLastLaunched(date: Date = Date()) = with(prefs.edit()) {
            putLong(LAST_LAUNCHED_TIME, date.time)
            apply()
        }

        private const val LAST_UPDATED_TIME = "LAST_UPDATED_TIME"

        /**
         * With no saved time this is Date(0), the start of the epoch, so every later date compares
         * as newer.
         */
        @SuppressLint("ApplySharedPref")
        fun getLastUpdateDate(): Date = Date(getLastUpdateTime())

        fun getLastUpdateTime() = prefs.getLong(LAST_UPDATED_TIME, 0)
        fun saveLastUpdateTime(date: Date = Date()) = with(prefs.edit()) {
            putLong(LAST_UPDATED_TIME, date.time)
            apply()
        }

        private const val LAST_MESSAGE_RELEASE_TIME = "LAST_MESSAGE_RELEASE_TIME"

        fun getLastMessageReleaseDate(): Date = Date(prefs.getLong(LAST_MESSAGE_RELEASE_TIME, 0))

        /**
         * A null date is stored as 0, which the getter turns back into Date(0).
         */
        fun saveLastMessageReleaseDate(date: Date? = Date()) = with(prefs.edit()) {
            putLong(LAST_MESSAGE_RELEASE_TIME, date?.time ?: 0)
            apply()
        }

        private const val ITEM_NOTIFIED_PREFIX = "ITEM_NOTIFIED_"

        @SuppressLint("ApplySharedPref")
        fun getItemNotificationShowed(item: Item): Long? = prefs.getLong(ITEM_NOTIFIED_PREFIX + "_" + item.guid, 0)
                .let { if (it == 0L) null else it }

        @SuppressLint("ApplySharedPref")
        fun setItemNotificationShowed(item: Item) = with(prefs.edit()) {
            putLong(ITEM_NOTIFIED_PREFIX + "_" + item.guid, Date().time)
            apply()
        }

        private const val UPDATE_LAST_PLANNED = "UPDATE_LAST_PLANNED"

        @SuppressLint("ApplySharedPref")
        fun getLastPlannedUpdate() = prefs.getLong(UPDATE_LAST_PLANNED, 0)

        @SuppressLint("ApplySharedPref")
        fun setLastPlannedUpdate() = with(prefs.edit()) {
            putLong(UPDATE_LAST_PLANNED, Date().time)
            apply()
        }


        private const val SECTION_SHOW_DATE = "SECTION_SHOW_DATE"
        @SuppressLint("ApplySharedPref")
        fun setItemCountShowDate(sectionItemId: Long) = with(prefs.edit()) {
            putLong(SECTION_SHOW_DATE + "_" + sectionItemId, Date().time)
            apply()
        }

        fun getItemCountShowDate(sectionItemId: Long) = Date(prefs.getLong(SECTION_SHOW_DATE + "_" + sectionItemId, 0))


        private const val SURVEY = "SURVEY"
        /**
         * Answers are kept per guid in the survey file, as a question-to-answer map in JSON.
         */
        fun getSurveyForGuid(guid: Long): TreeMap<String, String>? =
                TypeConvertors().mapSSFromJson(prefsSurvey.getString(SURVEY + "_" + guid, null))

        /**
         * Loads the map for the guid or starts an empty one, then sets or overwrites the answer
         * for the question; the write is skipped if mapSSToJson returns null.
         */
        fun addSurvayForGuid(guid: Long, question: String, answer: String) {
            val tm = TypeConvertors().mapSSFromJson(prefsSurvey.getString(SURVEY + "_" + guid, null))
                    ?: TreeMap()
            tm[question] = answer
            TypeConvertors().mapSSToJson(tm)?.let { json ->
                with(prefsSurvey.edit()) {
                    putString(SURVEY + "_" + guid, json)
                    apply()
                }
            }
        }


        private const val SENDED_SURVEY = "SENDED_SURVEY"
        /**
         * Guids are kept as decimal strings, so the lookup uses "" + guid. A missing key gives
         * false, and a null parse becomes an empty set, which also gives false.
         */
        fun isSurveySent(guid: Long) = prefsSurvey.getString(SENDED_SURVEY, null)
                ?.let { TypeConvertors().longSetFromJson(it) ?: TreeSet() }?.contains("" + guid)
                ?: false

        fun addSendedSurvayForGuid(guid: Long) {
            // Uses the same read, add and write-back steps as the other sets; adding a guid
            // already sent leaves the set unchanged.
            val sentGuids = TypeConvertors().longSetFromJson(prefsSurvey.getString(SENDED_SURVEY, null)) ?: TreeSet()
            sentGuids.add("" + guid)
            TypeConvertors().longSetToJson(sentGuids)?.let { json ->
                with(prefsSurvey.edit()) {
                    putString(SENDED_SURVEY, json)
                    apply()
                }
            }
        }

        private const val OPENED_ITEMS = "OPENED_ITEMS"
        /**
         * A null guid or no stored set both count as not opened.
         */
        fun isItemOpened(guid: Long?): Boolean {
            if (guid == null) return false
            val openedItems = prefs.getString(OPENED_ITEMS, null) ?: return false
            return TypeConvertors().longSetFromJson(openedItems)?.contains("" + guid) ?: false
        }

        /**
         * Adds the guid as text, e.g. 7 becomes "7", to the set that isItemOpened checks.
         */
        fun itemOpened(guid: Long) {
            val openedItems = TypeConvertors().longSetFromJson(prefs.getString(OPENED_ITEMS, null)) ?: TreeSet()
            openedItems.add(guid.toString())
            val json = TypeConvertors().longSetToJson(openedItems)
            with(prefs.edit()) {
                putString(OPENED_ITEMS, json)
                apply()
            }
        }

        private const val DEFECT_THUMBNAIL_PREFIX = "DEFECT_THUMBNAIL_"
        @Deprecated("presunuto do defectsUtils")
        fun getThumbnailForDefect(guid: Long): String? = prefs.getString(DEFECT_THUMBNAIL_PREFIX + guid, null)

        @Deprecated("presunuto do defectsUtils")
        fun saveThumbnailForDefect(guid: Long, thumbnailPath: String) = with(prefs.edit()) {
            putString(DEFECT_THUMBNAIL_PREFIX + guid, thumbnailPath)
            apply()
        }

        private const val DEBUG_XML_URLS = "DEBUG_XML_URLS"
        /**
         * Puts the newest URL first and does not remove duplicates; the list is stored as one
         * string joined with ";;", which getTestXmlUrls splits again.
         */
        fun addTestXmlUrl(xmlUrl: String) = with(prefs.edit()) {
            val urlList = getTestXmlUrls().toMutableList()
            urlList.add(0, xmlUrl)
            putString(DEBUG_XML_URLS, urlList.joinToString(";;"))
            apply()
        }

        fun getTestXmlUrls(): List<String> =
                prefs.getString(DEBUG_XML_URLS, null)?.split(";;").orEmpty()

        private const val INCOMPLETE_DEFECTS = "INCOMPLETE_DEFECTS"


    }
}
