/*
 * Checks that a bus stop's screen shows exactly the departures and the alert the test server
 * answers for that stop. departures() turns the server's answer into semicolon-joined strings, and
 * each shown row is joined the same way, so the two lists compare directly.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.ScreenTest
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL

class BusDeparturesTest : ScreenTest() {

    /** The server's answer for the stop: its alerts and its departures as "line;destination;time[;delay note]". */
    private fun departures(stop: String): List<String> =
        Regex("""type="(80[12])"><value>(.*?)</value>""").findAll(URL("${server.baseUrl}/departs?busStopId=$stop&attributeItem=16").readText())
            .map { m -> m.groupValues[2].split(";").let { if (m.groupValues[1] == "802") it[0] else "${it[0]};${it[1]};${it[3]}" + it[2].ifBlank { null }?.let { ";$it" }.orEmpty() } }
            .toList()

    @Test
    fun stopShowsTheServersDeparturesAndAlert() {
        val activity = launch().get()
        activity.click("Doprava")
        assertTrue(activity.rowTexts().containsAll(listOf("Odjezdy ze zastávek", "Nádraží", "Náměstí", "Nemocnice")))

        val before = departures("U2")
        activity.click("Náměstí")
        val after = departures("U2")
        assertTrue(activity.screen() is ListFragmentSimpleMHD)
        val shown = activity.rows().map { row ->
            val texts = rowTexts(row)
            // Rows without busNumberTextView, such as the alert and the source note, join all
            // their texts. Departure rows keep the first two texts, the last one and any text
            // starting with Zpoždění, matching the server-side form.
            if (row.findViewById<android.view.View>(R.id.busNumberTextView) == null) texts.joinToString(";")
            else (listOf(texts[0], texts[1], texts.last()) + texts.filter { it.startsWith("Zpoždění") }).joinToString(";")
        }
        // the server's answer from before or after the app's request (the minute may turn in between)
        assertTrue("$shown\n$before", listOf(before, after).any { shown == it + "Zdroj dat o odjezdech: ROPID" })
        assertTrue(shown.toString(), "Zastávka Náměstí je kvůli trhům přesunuta do ulice Havlíčkova." in shown)
    }
}
