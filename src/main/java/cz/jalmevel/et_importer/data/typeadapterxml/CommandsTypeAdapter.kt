/*
 * Parses the feed's <commands> element into a Commands list by walking the tikxml reader by hand,
 * and writes a Commands back out as <command> elements with name and value attributes. fromXml
 * drops the element's own attributes, reads each child element in turn, skips stray text between
 * them, and reports the result through the callback given at construction.
 */
package cz.jalmevel.et_importer.data.typeadapterxml

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import cz.jalmevel.et_importer.data.model.Commands

/**
 * Reads the <commands> element: each child element is one command, named by its "name" attribute
 * (or by the element name) with its "value" attribute (or its text) as value. The finished
 * commands are handed to onCommands before they are returned.
 */
class CommandsTypeAdapter(private val onCommands: (Commands) -> Unit) : TypeAdapter<Commands> {

    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Commands {
        val commands = Commands()
        // The attributes of <commands> itself must be consumed before the reader can reach the
        // children.
        while (reader.hasAttribute()) {
            reader.nextAttributeName()
            reader.skipAttributeValue()
        }
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val elementName = reader.nextElementName()
                var name: String? = null
                var value: String? = null
                while (reader.hasAttribute()) {
                    when (reader.nextAttributeName()) {
                        "name" -> name = reader.nextAttributeValue()
                        "value" -> value = reader.nextAttributeValue()
                        else -> reader.skipAttributeValue()
                    }
                }
                val text = StringBuilder()
                // Text is collected across chunks, and nested elements are skipped whole, so
                // <command name="a">x<b/>y</command> gives the value "xy".
                while (true) {
                    if (reader.hasTextContent()) {
                        text.append(reader.nextTextContent())
                    } else if (reader.hasElement()) {
                        reader.beginElement()
                        reader.nextElementName()
                        reader.skipRemainingElement()
                    } else {
                        break
                    }
                }
                reader.endElement()
                // A "value" attribute wins over the text even when it is empty. For example,
                // <minVersion>12</minVersion> gives name "minVersion" and value "12".
                commands.list.add(Commands.Command(name ?: elementName, value ?: text.toString().trim()))
            } else if (reader.hasTextContent()) {
                reader.skipTextContent()
            } else {
                break
            }
        }
        // This runs on every parse, even when there were no children and the list is empty.
        onCommands(commands)
        return commands
    }

    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Commands?, overridingXmlElementTagName: String?) {
        if (value == null) return
        writer.beginElement(overridingXmlElementTagName ?: "commands")
        value.list.forEach { command ->
            writer.beginElement("command")
            writer.attribute("name", command.name)
            // A null value is written without the attribute, so reading it back gives the empty
            // text "" rather than null.
            command.value?.let { writer.attribute("value", it) }
            writer.endElement()
        }
        writer.endElement()
    }
}
