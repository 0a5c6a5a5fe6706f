/*
 * Moshi model of a user's name, email, phone and token; every field is nullable, and unlike the
 * rating models it is not Serializable.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

data class UserInfo
(
    @Json(name = "email")
    val email: String? = null,

    @Json(name = "firstname")
    val firstname: String? = null,

    @Json(name = "phone")
    val phone: String? = null,

    @Json(name = "surname")
    val surname: String? = null,

    @Json(name = "token")
    val token: String? = null
)
