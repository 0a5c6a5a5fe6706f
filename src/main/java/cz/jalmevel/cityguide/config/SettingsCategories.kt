package cz.jalmevel.cityguide.config

/**
 * Settings screen categories in display order: a category key with its sub-entries (key to
 * label), or null when the category has no sub-entries.
 */
class SettingsCategories(val categories: List<Pair<String, Map<String, String>?>>)
