package cz.jalmevel.et_kutils.model

import com.squareup.moshi.Json

/**
 * The kind of a survey question, as named in the survey JSON.
 */
enum class Type {
    /**
     * A question type not listed here cannot be read into this enum.
     */
    @Json(name = "radiogroup")
    RADIO_GROUP,

    @Json(name = "checkbox")
    CHECKBOX,

    @Json(name = "text")
    TEXT,

    @Json(name = "rating")
    RATING
}
