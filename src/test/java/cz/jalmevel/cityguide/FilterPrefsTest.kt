/*
 * Runs FilterPrefs through one chain of steps under a single guid. Each step starts from the
 * selection the previous step stored. The steps cover the default selection of group options (type
 * 1), selection by value options (type 2), chip texts, item matching on type 12 tags, persistence
 * after each change, and the list of options not yet noticed.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Option
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FilterPrefsTest : AppTest() {

    /**
     * Each option's name is its value in capitals, so the chip texts show that names, not values,
     * are used.
     */
    private fun option(value: String, type: Int) = Option().also { it.name = value.uppercase(); it.value = value; it.type = type }

    private fun tagged(vararg tags: String) = ItemFull().apply {
        attributes = tags.map { Attribute().also { a -> a.type = 12; a.value = it } } + Attribute().also { it.type = 13; it.value = "sport" }
    }

    private val options = listOf(option("typ", 1), option("Kultura", 2), option("sport", 2), option("misto", 1), option("centrum", 2))

    @Test
    fun groupsSelectionPersistenceAndSeenOptions() {
        // A guid used only here, because selections stay stored under their guid between loads.
        val guid = 777001L
        // default: the group options, stored at once
        val prefs = FilterPrefs.loadFromSharedPrefs(guid, options, true)
        // The defaults keep the options' order, typ before misto, not a sorted order.
        assertEquals(listOf("typ", "misto"), prefs.getSelectedByType(1))
        assertEquals(setOf("typ", "misto"), FilterPrefs.loadFromSharedPrefs(guid, options).selected)
        // group values in capitals are selected by default too
        assertEquals(listOf("Typ"), FilterPrefs.loadFromSharedPrefs(777009L, listOf(option("Typ", 1), option("sport", 2)), true).getSelectedByType(1))

        // values are matched in lowercase; an item passes when a tag (type 12) falls in any group
        val selected = prefs.removeAndCLone("typ").removeAndCLone("misto").addAndClone("KULTURA").addAndClone("centrum")
        assertEquals(listOf("Kultura", "centrum"), selected.getSelectedByType(2))
        assertEquals(listOf("KULTURA", "CENTRUM"), selected.getStringsForChips())
        assertTrue(selected.isChecked(options[1]))
        assertTrue(selected.shouldShowItem(tagged("kultura")))
        // One tag falling in the selection is enough. "Centrum" matches "centrum" regardless of
        // case.
        assertTrue(selected.shouldShowItem(tagged("sport", "Centrum")))
        assertFalse(selected.shouldShowItem(tagged("sport")))
        assertFalse(selected.shouldShowItem(tagged()))

        // Removing the Kultura chip leaves centrum. addRemoveAndClone then adds sport and drops
        // CENTRUM by its chip text, leaving only sport, which the next load confirms as already
        // stored.
        val swapped = selected.removeAndCloneFromChip("kultura").addRemoveAndClone("sport", listOf("CENTRUM"))
        assertEquals(setOf("sport"), swapped.selected)
        assertEquals(setOf("sport"), FilterPrefs.loadFromSharedPrefs(guid, options).selected)
        val centrum = swapped.removeAddAndClone("sport", "typ", listOf("Centrum"))
        assertEquals(setOf("centrum"), centrum.selected)
        // nothing selected: nothing shown
        val none = centrum.removeAndCLone("centrum")
        assertFalse(none.shouldShowItem(tagged("kultura", "centrum")))
        // stored values that are no option any more are left out
        none.addAndClone("sport")
        assertEquals(setOf<String>(), FilterPrefs.loadFromSharedPrefs(guid, options.filter { it.value != "sport" }).selected)

        // value options not noticed yet are new
        assertEquals(listOf("Kultura", "sport", "centrum"), FilterPrefs.loadFromSharedPrefs(guid, options).newOptionsPredicates)
        FilterPrefs.optionNoticed(guid, "sport")
        assertEquals(listOf("Kultura", "centrum"), FilterPrefs.loadFromSharedPrefs(guid, options).newOptionsPredicates)
    }
}
