package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.ItemFull

/**
 * A point of interest shown with a route on the map; the detail's POI items.
 */
typealias POIModel = ItemFull
