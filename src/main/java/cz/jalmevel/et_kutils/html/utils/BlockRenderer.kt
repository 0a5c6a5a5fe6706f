/*
 * Builds a flat widget list in block order from the block JSON; every field is read with opt
 * lookups, so missing fields fall back to defaults instead of throwing, and each text-bearing
 * block goes through text(), which sets forceHtml so the inline markup the parser kept reaches the
 * widget.
 */
package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import android.widget.ImageView

import org.json.JSONObject

import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/**
 * Turns the JSON block form (see [cz.jalmevel.et_kutils.html.parser.HTMLParser]) into widgets,
 * one or two per block: paragraph, header (h1 24sp .. h4+ 16sp, bold), list (one text with a
 * bullet or number per item), quote (italic, caption after a dash), image (with its caption
 * below) and delimiter (a thin line). Blocks of other types are left out.
 */
object BlockRenderer {

    fun getWidgetsFromJson(json: String): List<MyDynamicWidget<*>> {
        val widgets = ArrayList<MyDynamicWidget<*>>()
        // A missing blocks array gives an empty list; input that is not JSON makes the JSONObject
        // constructor throw.
        val blocks = JSONObject(json).optJSONArray("blocks") ?: return widgets
        for (i in 0 until blocks.length()) {
            // Non-object entries are skipped; a block without data reads every field as empty.
            val block = blocks.optJSONObject(i) ?: continue
            val data = block.optJSONObject("data") ?: JSONObject()
            when (block.optString("type")) {
                "paragraph" -> widgets.add(text(data.optString("text")))
                "header" -> widgets.add(text(data.optString("text")).apply {
                    textSizePx = DisplayUtils.spToPx(
                        when (data.optInt("level", 2)) {
                            1 -> 24f
                            2 -> 20f
                            3 -> 18f
                            else -> 16f
                        }
                    )
                    typeface = Typeface.BOLD
                })
                "list" -> {
                    val items = data.optJSONArray("items")
                    val ordered = data.optString("style") == "ordered"
                    // Lines are joined with <br> because the text is HTML, e.g. ordered items [a,
                    // b] give "1. a<br>2. b"; with no items array the range is empty.
                    val lines = (0 until (items?.length() ?: 0)).map { index ->
                        (if (ordered) "${index + 1}." else "\u2022") + " " + items!!.optString(index)
                    }
                    if (lines.isNotEmpty()) {
                        widgets.add(text(lines.joinToString("<br>")))
                    }
                }
                "quote" -> widgets.add(text(
                    data.optString("text") +
                        data.optString("caption").takeIf { it.isNotBlank() }?.let { "<br>\u2014 $it" }.orEmpty()
                ).apply {
                    // Italic also covers the caption, which follows the quote after a line break
                    // and a dash only when it is not blank.
                    typeface = Typeface.ITALIC
                })
                "image" -> {
                    // file.url is tried first, then a top-level url; a blank one counts as
                    // missing, and without a url the caption is left out too.
                    val url = data.optJSONObject("file")?.optString("url")?.takeIf { it.isNotBlank() }
                        ?: data.optString("url").takeIf { it.isNotBlank() }
                    if (url != null) {
                        widgets.add(ImageWidget().apply {
                            this.url = url
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        })
                        // The caption follows the image as 12sp text.
                        data.optString("caption").takeIf { it.isNotBlank() }?.let {
                            widgets.add(text(it).apply { textSizePx = DisplayUtils.spToPx(12f) })
                        }
                    }
                }
                "delimiter" -> widgets.add(SpaceWidget().apply {
                    // A 1dp strip in the delimiter colour forms the line.
                    heightPx = getDp(1)
                    bgColorRes = R.color.widget_base_delimiter
                })
            }
        }
        return widgets
    }

    /**
     * Shared by all text blocks: HTML text with 1.5 line spacing.
     */
    private fun text(html: String) = TextWidgetWithChromeTab().apply {
        text = html
        forceHtml = true
        linespacingMultiplier = 1.5f
    }
}
