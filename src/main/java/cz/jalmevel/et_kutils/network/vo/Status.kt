package cz.jalmevel.et_kutils.network.vo

/**
 * State of a [Resource]: SUCCESS, ERROR or LOADING. A class with three instances rather than an
 * enum, so that a `when` over it may name only the states it handles.
 */
class Status private constructor(private val name: String) {

    /**
     * Instances compare by identity; the constructor is private, so these three are the only ones.
     */
    override fun toString(): String = name

    companion object {
        val SUCCESS = Status("SUCCESS")
        val ERROR = Status("ERROR")
        val LOADING = Status("LOADING")
    }
}
