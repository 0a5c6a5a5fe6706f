package cz.jalmevel.cityguide

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import cz.jalmevel.cityguide.preparator.CityguideImporter
import cz.jalmevel.cityguide.utils.GeofencingUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The application: opens the database, gives et_kutils its context and starts the import of the
 * feed (c.preparatorUrl).
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = this
        // Firebase (DeepLinkHandler's Dynamic Links) from the app's google_app_id.
        FirebaseApp.initializeApp(this)
        if (DevPrefs.isDevOrDebug() && Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        database = DB.getDatabase(this)
        startImport()
    }

    /**
     * Imports the feed in the background; once it is stored, the geofences of its items are
     * registered.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun startImport() {
        importJob = GlobalScope.launch(Dispatchers.IO) {
            if (CityguideImporter.importFeed()) {
                GeofencingUtils.planGeofencingNotification()
            }
        }
    }

    companion object {
        lateinit var instance: App
            private set

        /** The local copy of the feed. */
        lateinit var database: DB
            private set

        /** The import started with the application; done once the feed is stored or failed. */
        var importJob: Job? = null
            private set
    }
}

/** The running configuration of this build. */
val c = eu.cybevel.app.Config()

/** The app's context for code that is not given one. */
object CzechCityGuide {
    val appContext: Context
        get() = App.instance.applicationContext
}
