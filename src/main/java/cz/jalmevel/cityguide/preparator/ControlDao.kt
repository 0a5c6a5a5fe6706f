package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

/**
 * Controls without a section are read with IS NULL, because "= NULL" matches no row in SQL.
 */
@Dao
abstract class ControlDao : IUpdatableBaseDao<Control>() {

    /**
     * The stored rows among the guids; unknown guids give nothing.
     */
    @Query("SELECT * FROM Control WHERE guid IN (:guids)")
    abstract override fun getList(guids: List<Long>): List<Control>

    /** The controls of the type (a ControlType value) that belong to no section, in sort order. */
    @Query("SELECT * FROM Control WHERE controlSection IS NULL AND type = :type ORDER BY sortIndex")
    abstract fun loadRootByType(type: Int): LiveData<List<Control>>
}
