/*
 * Room DAO for Image rows; getList returns the images whose guid is in the given list.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

@Dao
abstract class ImageDao : IUpdatableBaseDao<Image>() {

    @Query("SELECT * FROM Image WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Image>
}
