/*
 * Checks how SurvayUtils turns survey JSON into widgets. Only the first page is read, and each
 * element of a known type becomes the matching widget, in order. Null, empty and malformed input
 * are also covered.
 */
package cz.jalmevel.et_kutils

import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.BaseSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.CheckBoxSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.RadioButtonSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.RatingSurvayWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.survay.TextSurvayWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SurvayUtilsTest : AppTest() {

    @Test
    fun surveyJsonBecomesOneWidgetPerKnownQuestionOfTheFirstPage() {
        // The first page mixes four known types with an untyped element and a null; the second
        // page's question must not appear.
        val survey = SurvayUtils.getSurwayFromJson("""{"pages":[{"elements":[
            {"type":"radiogroup","name":"a","choices":["x","y"]},{"type":"checkbox","name":"b"},{"name":"untyped"},null,
            {"type":"text","name":"c"},{"type":"rating","name":"d","rateMax":10}]},
            {"elements":[{"type":"text","name":"second page"}]}]}""")
        val widgets = SurvayUtils.getModelForSurvay(survey).items.map { it as BaseSurvayWidget }
        assertEquals(listOf(RadioButtonSurvayWidget::class, CheckBoxSurvayWidget::class, TextSurvayWidget::class, RatingSurvayWidget::class),
            widgets.map { it::class })
        assertEquals(listOf("a", "b", "c", "d"), widgets.map { it.element?.name })
        // The untyped question keeps its place in the numbering, the null one does not.
        assertEquals(listOf(0, 1, 3, 4), widgets.map { it.index })
        assertEquals(listOf("x", "y"), widgets[0].element?.choices)
        assertEquals(10, widgets[3].element?.rateMax)

        // A JSON null gives no survey, and both no survey and a survey with no pages give no
        // widgets.
        assertNull(SurvayUtils.getSurwayFromJson("null"))
        assertTrue(SurvayUtils.getModelForSurvay(null).items.isEmpty())
        assertTrue(SurvayUtils.getModelForSurvay(SurvayUtils.getSurwayFromJson("""{"pages":[]}""")).items.isEmpty())
        // fail throws an AssertionError, which is an Error and not an Exception, so it passes this
        // catch and fails the test. Any Exception from parsing counts as success.
        try {
            SurvayUtils.getSurwayFromJson("""{"pages":[""")
            fail("malformed JSON read")
        } catch (e: Exception) {
        }
    }
}
