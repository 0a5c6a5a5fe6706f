package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute

fun ItemFull.getDateSubtitleString(): String {
    return CityguideDateUtils.getFormattedDate(dates)
}

/**
 * A null item yields whatever AttributeUtils returns for null attributes.
 */
fun ItemFull?.extractAttrs(vararg types: AttributeType): List<Attribute> {
    return AttributeUtils.extractAttrs(this?.attributes, *types)
}
