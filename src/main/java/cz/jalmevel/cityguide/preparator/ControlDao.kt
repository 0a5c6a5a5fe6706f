package cz.jalmevel.cityguide.preparator

import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

@Dao
abstract class ControlDao : IUpdatableBaseDao<Control>() {

    @Query("SELECT * FROM Control WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Control>
}
