/*
 * Converts HTML to block JSON in one scan: parseToString splits the input into text runs and tags,
 * text() adds collapsed text to the open list item or the inline buffer, and tag() either ends the
 * current block, opens or closes a list, or keeps the tag as inline HTML. containers lets flush()
 * pick the block type, lists is a stack of open lists, and each parseToString call resets this
 * field state.
 */
package cz.jalmevel.et_kutils.html.parser

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns HTML into the JSON block form that [cz.jalmevel.et_kutils.html.utils.BlockRenderer]
 * shows:
 *
 * `{"blocks":[{"type":"paragraph","data":{"text":"<b>inline</b> HTML"}},
 * {"type":"header","data":{"text":"..","level":2}},
 * {"type":"list","data":{"style":"unordered"|"ordered","items":[".."]}},
 * {"type":"quote","data":{"text":"..","caption":""}},
 * {"type":"image","data":{"file":{"url":".."},"caption":".."}},
 * {"type":"delimiter","data":{}}]}`
 *
 * Block elements (p, div, h1-h6, ul/ol/li, blockquote, img, hr, tables) start and end blocks;
 * inline markup (b, i, a, br, span...) stays as HTML inside the block texts. Nested lists are
 * flattened into the list around them; script and style content is dropped.
 */
class HTMLParser {

    /**
     * One open list: items holds the finished items, item the one being read, and inItem is true
     * between <li> and </li>.
     */
    private class ListState(val ordered: Boolean) {
        val items = JSONArray()
        val item = StringBuilder()
        var inItem = false
    }

    private var blocks = JSONArray()
    private val inline = StringBuilder()
    /**
     * Open block element names, innermost last; only headings and blockquote change the block type
     * flush() emits.
     */
    private val containers = ArrayList<String>()
    private val lists = ArrayList<ListState>()

    fun parseToString(html: String): String {
        blocks = JSONArray()
        inline.setLength(0)
        containers.clear()
        lists.clear()

        var pos = 0
        while (pos < html.length) {
            val lt = html.indexOf('<', pos)
            if (lt < 0) {
                text(html.substring(pos))
                break
            }
            text(html.substring(pos, lt))
            // Comments are skipped; one without --> swallows the rest of the input.
            if (html.startsWith("<!--", lt)) {
                val end = html.indexOf("-->", lt + 4)
                pos = if (end < 0) html.length else end + 3
                continue
            }
            val gt = html.indexOf('>', lt)
            // A '<' with no later '>' stays text together with everything after it.
            if (gt < 0) {
                text(html.substring(lt))
                break
            }
            val tag = html.substring(lt, gt + 1)
            pos = gt + 1
            val name = tagName(tag)
            // Content is skipped to just past the matching end tag, e.g. "<style>a{}</style>x"
            // resumes at x; a stray end tag is dropped.
            if (name == "script" || name == "style") {
                if (!tag.startsWith("</")) {
                    val end = html.indexOf("</$name", pos, ignoreCase = true)
                    pos = if (end < 0) html.length else (html.indexOf('>', end).takeIf { it >= 0 } ?: html.length - 1) + 1
                }
                continue
            }
            tag(tag, name)
        }
        // whatever is left open ends with the document
        while (lists.isNotEmpty()) {
            closeList()
        }
        flush()
        return JSONObject().put("blocks", blocks).toString()
    }

    /**
     * E.g. "</H2 class=x>" gives h2 and "<br/>" gives br.
     */
    private fun tagName(tag: String): String =
        tag.removePrefix("</").removePrefix("<")
            .takeWhile { !it.isWhitespace() && it != '>' && it != '/' }
            .lowercase()

    private fun text(raw: String) {
        if (raw.isEmpty()) return
        // HTML whitespace: every run counts as one space
        val collapsed = raw.replace(Regex("\\s+"), " ")
        target().append(collapsed)
    }

    /**
     * Outside an li, even within a list, text goes to the inline buffer.
     */
    private fun target(): StringBuilder = lists.lastOrNull()?.takeIf { it.inItem }?.item ?: inline

    private fun tag(tag: String, name: String) {
        val closing = tag.startsWith("</")
        when (name) {
            "ul", "ol" -> if (closing) closeList() else openList(name == "ol")
            "li" -> lists.lastOrNull()?.let { list ->
                endItem(list)
                // Both <li> and </li> end the pending item; an li outside any list is ignored.
                list.inItem = !closing
            }
            "img" -> if (!closing) image(tag)
            "hr" -> if (!closing) {
                flush()
                blocks.put(block("delimiter", JSONObject()))
            }
            "p", "div", "section", "article", "header", "footer", "table", "tr", "td", "th",
            "h1", "h2", "h3", "h4", "h5", "h6", "blockquote" ->
                if (lists.lastOrNull()?.inItem == true) {
                    // inside a list item a block only breaks the line
                    if (closing) target().append("<br>")
                } else {
                    flush()
                    if (closing) {
                        // Only the last open element of that name is removed; an end tag with no
                        // matching start changes nothing.
                        containers.lastIndexOf(name).takeIf { it >= 0 }?.let { containers.removeAt(it) }
                    } else {
                        containers.add(name)
                    }
                }
            else -> target().append(tag)
        }
    }

    /**
     * A nested list ends the outer item being read, so the text before it becomes an item of its
     * own; a top-level list flushes the running text instead.
     */
    private fun openList(ordered: Boolean) {
        val outer = lists.lastOrNull()
        if (outer != null) {
            endItem(outer)
        } else {
            flush()
        }
        lists.add(ListState(ordered))
    }

    private fun closeList() {
        val list = lists.removeAt(lists.size - 1)
        endItem(list)
        val outer = lists.lastOrNull()
        if (outer != null) {
            // Nested items join the outer list in order, which flattens the nesting.
            for (i in 0 until list.items.length()) {
                outer.items.put(list.items.getString(i))
            }
        } else if (list.items.length() > 0) {
            blocks.put(
                block(
                    "list",
                    JSONObject()
                        .put("style", if (list.ordered) "ordered" else "unordered")
                        .put("items", list.items)
                )
            )
        }
    }

    private fun endItem(list: ListState) {
        // the line break a closing paragraph left at the end of the item goes
        var text = list.item.toString().trim()
        // E.g. <li><p>Text</p></li> collects "Text<br>", which is kept as "Text".
        while (text.endsWith("<br>")) {
            text = text.removeSuffix("<br>").trim()
        }
        if (!isBlank(text)) {
            list.items.put(text)
        }
        list.item.setLength(0)
    }

    private fun image(tag: String) {
        // An img without src is dropped, alt text included.
        val src = attribute(tag, "src") ?: return
        // Pending text goes out first to keep the order; inside a list only the item ends, so the
        // image block comes before the list's own block.
        lists.lastOrNull()?.let { endItem(it) } ?: flush()
        blocks.put(
            block(
                "image",
                JSONObject()
                    .put("file", JSONObject().put("url", src))
                    .put("caption", attribute(tag, "alt") ?: "")
            )
        )
    }

    /**
     * Takes double-quoted, single-quoted or bare values; the required leading whitespace keeps src
     * from matching data-src, and &amp; becomes &.
     */
    private fun attribute(tag: String, attr: String): String? =
        Regex("\\s$attr\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)
            .find(tag)
            ?.let { m -> m.groupValues[2].ifEmpty { m.groupValues[3].ifEmpty { m.groupValues[4] } } }
            ?.replace("&amp;", "&")

    /** Ends the running text as a block of the kind its containers give. */
    private fun flush() {
        val text = inline.toString().trim()
        inline.setLength(0)
        if (isBlank(text)) return
        // The innermost heading wins over blockquote, e.g. containers [div, h3] give a header of
        // level 3.
        val heading = containers.lastOrNull { it.length == 2 && it[0] == 'h' && it[1].isDigit() }
        when {
            heading != null ->
                blocks.put(block("header", JSONObject().put("text", text).put("level", heading[1] - '0')))
            "blockquote" in containers ->
                blocks.put(block("quote", JSONObject().put("text", text).put("caption", "")))
            else ->
                blocks.put(block("paragraph", JSONObject().put("text", text)))
        }
    }

    /**
     * Tags are ignored and &nbsp; counts as a space, so "<br>&nbsp;" is blank.
     */
    private fun isBlank(text: String): Boolean =
        text.replace(Regex("<[^>]*>"), "").replace("&nbsp;", " ").isBlank()

    private fun block(type: String, data: JSONObject): JSONObject =
        JSONObject().put("type", type).put("data", data)
}
