/*
 * Enumerates attribute kinds, each bound to a fixed integer code in value. The codes have gaps, so
 * anything matching a stored code has to compare it with value and not with the ordinal.
 */
package cz.jalmevel.cityguide.constant

enum class AttributeType(val value: Int) {
    SLIDER_IMAGE (1),
    ATTACHMENT_PDF (2),
    ONLINE_IMAGE (3),
    SURVEY_QUESTION (4),
    SURVEY_ANSWER (5),
    FILE_ONLINE (6),
    FILE_WORD (7),
    SURVEY_JSON (8),

    KML (10),
    GPX (11),

    TAG (12),
    ACTION_BUTTON(13),
    BEACON_ID(14),
    POIS(15),
    TRACK_TYPE(16),
    TRACK_LENGTH(17),
    IMPORTANCE(18),

    BUSINESS_CARD(21),
    STREET(100),

    DEFECT_COMMENT(601),
    BUSSTOP_ID(800),
    BUSSTOP_DEPART(801),
    BUSSTOP_ALERT(802),

    /**
     * The codes 22 to 27 are declared after codes up to 802, so declaration order does not follow
     * numeric order either.
     */
    RATING(22),
    ET_GUID_STRING(23),
    CATEGORY(24),
    EVENT_IMPORTANT(26),
    EVENT_HIGHLIGHTED(27),

    EXPANDABLE_HTML(31),
    GEOFEONCING_NOTIFICATION(32),

    BOOKING(200),
    BOOKING_TERM(400),
    BOOKING_DAY(401),

    MAP_CONTAINER(600),

    PARKING(900),
    PARKING_FREE_SPOTS(901),

    CONTACT_PHONE(951),
    CONTACT_EMAIL(952),
    CONTACT_WEB(953),

    PROTRAVEL_ID(1001),
    PROTRAVEL_RATING_VALUE(1002),

    HEADER_BUTTON(66)
}
