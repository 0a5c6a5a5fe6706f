package cz.jalmevel.et_kutils.model

/**
 * A survey as read from JSON: pages of question elements, e.g.
 * `{"pages":[{"elements":[{"type":"radiogroup","name":"q1","title":"How?",
 * "choices":["Good","Bad"]},{"type":"rating","name":"q2","title":"Stars","rateMax":5}]}]}`.
 */
data class Survay(
    var pages: List<Page?>? = null
)

/**
 * All fields are nullable with defaults, so JSON missing a key still reads and leaves null.
 */
data class Page(
    var elements: List<Element?>? = null
)

/**
 * One question: [choices] for radio groups and checkboxes, [rateMax] (stars) for ratings.
 */
data class Element(
    var type: Type? = null,
    var name: String? = null,
    var title: String? = null,
    var choices: List<String>? = null,
    var rateMax: Int? = null
)
