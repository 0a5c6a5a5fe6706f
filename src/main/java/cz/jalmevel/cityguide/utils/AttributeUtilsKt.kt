@file:JvmName("AttributeUtilsKt")

package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Entities

/**
 * Lets a nullable attribute list be filtered directly; null gives an empty list.
 */
fun List<Attribute>?.extractAttrs(vararg types: AttributeType) = AttributeUtils.extractAttrs(this, *types)

/**
 * Null entities, or entities with no attribute list, give an empty list.
 */
fun Entities?.extractAttrs(vararg types: AttributeType) = AttributeUtils.extractAttrs(this?.attribute, *types)
