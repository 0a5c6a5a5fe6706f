package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The import job: downloads the feed with CityguideClient.importSync, parses it through
 * CityguideClientConfig and replaces the content of the database with its entities. A feed that
 * cannot be reached or read leaves the stored data as it was.
 */
object CityguideImporter {

    /** Tables the import fills; all of them are emptied before the new entities go in. */
    private val TABLES = listOf("Section", "Item", "Attribute", "Contact", "Date", "Control", "OArticle", "Image", "ArticleSection")

    /** Runs importFeed in the background. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun start(url: String = c.preparatorUrl): Job = GlobalScope.launch(Dispatchers.IO) { importFeed(url) }

    /** Imports the feed at url; true when its entities were stored. */
    suspend fun importFeed(url: String = c.preparatorUrl): Boolean = withContext(Dispatchers.IO) {
        try {
            CityguideClientConfig().import(CityguideClient::class.java, url, { importSync(it) }) { response ->
                store(App.database, response)
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception too; without this rethrow a cancelled job
            // would be logged and reported as false.
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Feed %s not stored", url)
            false
        }
    }

    /**
     * Replaces the stored entities with those of the response in one transaction; a response
     * without entities changes nothing.
     */
    fun store(db: DB, response: CityguidePreparatorResponse) {
        // Checked before the transaction, so a response without entities deletes nothing;
        // importFeed catches the exception and returns false.
        val entities = response.entities ?: throw IllegalArgumentException("The feed has no entities")
        // Deletes and inserts run in one transaction: a failing insert rolls back the deletes as
        // well and the old data stays.
        db.runInTransaction {
            val database = db.openHelper.writableDatabase
            // Every table is emptied first, so rows the new feed no longer contains do not
            // survive.
            TABLES.forEach { database.execSQL("DELETE FROM `$it`") }
            db.sectionDao().insert(entities.section.orEmpty())
            db.itemDao().insert(entities.item.orEmpty())
            db.attributeDao().insert(entities.attribute.orEmpty())
            db.contactDao().insert(entities.contact.orEmpty())
            db.dateDao().insert(entities.date.orEmpty())
            db.controlDao().insert(entities.control.orEmpty())
            db.oArticleDao().insert(entities.oArticle.orEmpty())
            db.imageDao().insert(entities.image.orEmpty())
            db.articleSectionDao().insert(entities.articleSection.orEmpty())
        }
        // Reached only after the transaction has committed.
        CityguidePrefs.saveLastUpdateTime()
        Timber.i("Feed stored: %d sections, %d items", entities.section.orEmpty().size, entities.item.orEmpty().size)
    }
}
