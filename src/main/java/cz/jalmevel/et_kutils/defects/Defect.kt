package cz.jalmevel.et_kutils.defects

/**
 * A defect report being filled in, with the values the defect service takes (see
 * CityguideClient.sendDefect): who reports it, what and where, and the photo to attach.
 */
data class Defect(
    var name: String? = null,
    var email: String? = null,
    var description: String? = null,
    var category: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var address: String? = null,
    var photoPath: String? = null
)
