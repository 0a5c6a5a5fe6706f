package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.Attribute

class AttributeUtils {

    companion object {

        /**
         * Keeps attributes whose type matches any given AttributeType value; a null list yields an
         * empty list, and with no types nothing matches.
         */
        fun extractAttrs(attributes: List<Attribute>?, vararg types: AttributeType): List<Attribute> {
            return attributes?.filter {
                // The type values are rebuilt for every attribute, so cost grows with attributes
                // times types.
                val types = types.map { it.value }
                it.type in types
            }
                    ?: listOf()

        }
    }
}
