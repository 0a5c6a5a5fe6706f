package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute

/**
 * The item's attributes of any of the given types, in item order; none for a null item.
 */
fun extractAttrs(item: ItemFull?, vararg types: AttributeType): List<Attribute> = item.extractAttrs(*types)
