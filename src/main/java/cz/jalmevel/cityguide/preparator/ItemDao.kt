package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * The LiveData queries run again whenever the tables they read change. loadByAttributeType returns
 * at once, so it must be called off the main thread.
 */
@Dao
abstract class ItemDao : IUpdatableBaseDao<Item>() {

    /**
     * The stored items among the guids; unknown guids give nothing.
     */
    @Query("SELECT * FROM Item WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Item>

    /**
     * The stored items among the given guids, in sort order; a null list gives no items.
     */
    fun loadByGuids(guids: List<Long>?): LiveData<List<ItemFull>> = loadFullByGuids(guids.orEmpty())

    /**
     * Room fills the relations with extra queries. The transaction keeps them consistent with the
     * items read. An empty guid list gives no items.
     */
    @Transaction
    @Query("SELECT * FROM Item WHERE guid IN (:guids) ORDER BY sortIndex")
    abstract fun loadFullByGuids(guids: List<Long>): LiveData<List<ItemFull>>

    /** The items listed in the section, in sort order. */
    @Transaction
    @Query("SELECT * FROM Item WHERE itemSection = :sectionGuid ORDER BY sortIndex")
    abstract fun loadBySectionGuid(sectionGuid: Long): LiveData<List<ItemFull>>

    /** The items whose url is one of the given ones, in sort order. */
    @Transaction
    @Query("SELECT * FROM Item WHERE url IN (:urls) ORDER BY sortIndex")
    abstract fun loadByUrls(urls: List<String>): LiveData<List<ItemFull>>

    /** The items with an attribute of the type (an AttributeType value); read at once. */
    @Transaction
    @Query("SELECT * FROM Item WHERE guid IN (SELECT attributeItem FROM Attribute WHERE type = :attributeType)")
    abstract fun loadByAttributeType(attributeType: Int): List<ItemFull>

    /** The items whose title or text contains the text (ASCII letters in any case), by title. */
    @Transaction
    @Query("SELECT * FROM Item WHERE title LIKE '%' || :text || '%' OR text LIKE '%' || :text || '%' ORDER BY title")
    abstract fun search(text: String): LiveData<List<ItemFull>>
}
