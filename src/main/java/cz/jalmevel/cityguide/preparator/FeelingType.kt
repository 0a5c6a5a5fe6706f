package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

/**
 * A kind of feeling users place on the feelings map, with the number of its votes
 * (feeling_types?withVoteCount=1), read by Moshi.
 */
data class FeelingType(
    @Json(name = "id")
    val id: Int = 0,

    @Json(name = "name")
    val name: String? = null,

    @Json(name = "voteCount")
    val voteCount: Int? = null
)
