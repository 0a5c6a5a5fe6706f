/*
 * Checks ContainerType's lookup by code string and each type's colour, text colour, name and icon.
 * Unknown codes fall back to Others, which is white and has no icon.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Color
import cz.jalmevel.cityguide.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ContainerTypeTest : AppTest() {

    @Test
    fun codesColoursNamesAndIcons() {
        // Lowercase "sc" maps to GlassClear but "SC" falls back to Others, so the lookup is
        // case-sensitive. "x" also falls back to Others.
        assertEquals(listOf(ContainerType.GlassClear, ContainerType.PlasticTetrapak, ContainerType.Oil, ContainerType.Others, ContainerType.Others),
            listOf("sc", "u1", "o", "SC", "x").map { ContainerType.getTypeByStr(it) })
        assertEquals(Color.parseColor("#ffc700"), ContainerType.PlasticTetrapak.getColor())
        assertEquals(Color.WHITE, ContainerType.Others.getColor())
        // Both light containers use the same dark text colour.
        assertEquals(Color.parseColor("#222222"), ContainerType.GlassClear.getTextColor())
        assertEquals(Color.parseColor("#222222"), ContainerType.PlasticTetrapak.getTextColor())
        assertEquals("Olej" to "Ostatní", ContainerType.Oil.getName() to ContainerType.Others.getName())
        assertNotNull(ContainerType.Bio.getIcon())
        // Others is the one type checked to have no icon.
        assertNull(ContainerType.Others.getIcon())
    }
}
