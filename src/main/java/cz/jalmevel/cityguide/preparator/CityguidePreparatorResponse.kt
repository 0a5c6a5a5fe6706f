package cz.jalmevel.cityguide.preparator

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.et_importer.data.model.Commands

/**
 * Root of the feed (database.xml) and of the XML service responses (departures, booking).
 */
@Xml(name = "preparator")
class CityguidePreparatorResponse {
    @Element(name = "commands", compileTimeChecks = false)
    var commands: Commands? = null

    /**
     * Null when the response has no <entities>; store rejects such a response.
     */
    @Element(name = "entities")
    var entities: Entities? = null
}
