/*
 * Keeps only the attributes whose type matches one of the given AttributeType values. Both
 * extension functions pass a list, or an Entities object's attribute list, to the same companion
 * method.
 */
@file:JvmName("AttributeUtilsKt")

package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Entities

class AttributeUtils {

    companion object {

        fun extractAttrs(attributes: List<Attribute>?, vararg types: AttributeType): List<Attribute> {
            return attributes?.filter {
                // The type values are mapped again for each attribute. A null attribute list gives
                // an empty list, and so does passing no types.
                val types = types.map { it.value }
                it.type in types
            }
                    ?: listOf()

        }
    }
}

fun List<Attribute>?.extractAttrs(vararg types: AttributeType) = AttributeUtils.extractAttrs(this, *types)

fun Entities?.extractAttrs(vararg types: AttributeType) = AttributeUtils.extractAttrs(this?.attribute, *types)
