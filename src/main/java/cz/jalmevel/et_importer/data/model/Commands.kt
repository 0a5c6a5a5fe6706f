package cz.jalmevel.et_importer.data.model

/**
 * The commands a feed carries in its <commands> element, in feed order, e.g.
 * <commands><command name="minVersion" value="12"/></commands>.
 */
class Commands {

    /**
     * Names may repeat; every command is kept in feed order and get answers with the first match.
     */
    val list: MutableList<Command> = mutableListOf()

    /** Value of the first command with this name; null when there is none. */
    operator fun get(name: String): String? = list.firstOrNull { it.name == name }?.value

    data class Command(val name: String, val value: String?)

    override fun toString(): String = list.joinToString(prefix = "Commands(", postfix = ")")
}
