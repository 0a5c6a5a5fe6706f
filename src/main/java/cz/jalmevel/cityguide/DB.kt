package cz.jalmevel.cityguide

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import cz.jalmevel.cityguide.preparator.ArticleSection
import cz.jalmevel.cityguide.preparator.ArticleSectionDao
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.AttributeDao
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.ContactDao
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.ControlDao
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.DateDao
import cz.jalmevel.cityguide.preparator.Image
import cz.jalmevel.cityguide.preparator.ImageDao
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.ItemDao
import cz.jalmevel.cityguide.preparator.OArticle
import cz.jalmevel.cityguide.preparator.OArticleDao
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.cityguide.preparator.SectionDao

/**
 * The local copy of the feed that the screens read; the import replaces its content.
 */
@Database(
    entities = [
        Section::class, Item::class, Attribute::class, Contact::class, Date::class, Control::class,
        OArticle::class, Image::class, ArticleSection::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(TypeConvertors::class)
abstract class DB : RoomDatabase() {

    abstract fun sectionDao(): SectionDao
    abstract fun itemDao(): ItemDao
    abstract fun attributeDao(): AttributeDao
    abstract fun contactDao(): ContactDao
    abstract fun dateDao(): DateDao
    abstract fun controlDao(): ControlDao
    abstract fun oArticleDao(): OArticleDao
    abstract fun imageDao(): ImageDao
    abstract fun articleSectionDao(): ArticleSectionDao

    companion object {
        const val NAME = "cityguide.db"

        @Volatile
        private var instance: DB? = null
        private var instanceContext: Context? = null

        /**
         * The database of the application the context belongs to, opened on the first call; a call
         * from another application instance (as each Robolectric test has) opens a new one.
         * inMemory keeps it in memory only, e.g. for tests.
         */
        fun getDatabase(context: Context, inMemory: Boolean = false): DB = synchronized(this) {
            val appContext = context.applicationContext ?: context
            instance?.takeIf { instanceContext === appContext }
                ?: build(appContext, inMemory).also {
                    // The earlier one is left open: an import may still be writing to it.
                    instance = it
                    instanceContext = appContext
                }
        }

        /** The database opened last by getDatabase. */
        val database: DB
            get() = instance ?: throw IllegalStateException("DB.getDatabase(context) has not been called yet")

        fun attributeDao(): AttributeDao = database.attributeDao()

        private fun build(context: Context, inMemory: Boolean): DB =
            (if (inMemory) Room.inMemoryDatabaseBuilder(context, DB::class.java)
            else Room.databaseBuilder(context, DB::class.java, NAME))
                .fallbackToDestructiveMigration()
                .build()
    }
}
