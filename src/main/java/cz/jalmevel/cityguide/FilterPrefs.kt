/*
 * Keeps the filter option values selected for one section, stores them per section in encrypted
 * shared preferences and decides which items pass the filter. Instances come from
 * loadFromSharedPrefs, which reads the stored selection and the third-level options already seen.
 * Each clone method changes the selected set in place, then builds a new instance around that same
 * set. That instance's init saves the set again and recomputes the groups that shouldShowItem
 * matches against.
 */
package cz.jalmevel.cityguide

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Option
import java.util.Locale

class FilterPrefs private constructor (
    val sectionGuid: Long,
    private val options: List<Option>,
    val newOptionsPredicates: List<String>,
    val selected: MutableSet<String>,
    saveToSharedPrefs: Boolean = true
) {

    /**
     * Computed once, from selected as it stands at construction, so selection changes reach
     * shouldShowItem only through a newly built instance.
     */
    private val flattened: List<Set<String>> = flattenOptions()

    init {
        if (saveToSharedPrefs) {
            synchronizeToSharedPrefs()
        }
    }

    // Groups the selected values; each second-level filter option starts a new group.
    private fun flattenOptions(): List<Set<String>> {
        // Splits options at second-level filters, in list order. A header only opens a new group
        // once the current group holds something, and the header's own value joins the new group.
        // Example: options [A(second), x, B(second), z] with a and z selected give [{a}, {z}];
        // with only x and z selected they also give [{x}, {z}].
        val aggregateOptions = mutableListOf<Set<String>>()
        var singleFilterOptions = mutableSetOf<String>()
        options.forEach { opt ->
            if(opt.type != null && opt.type == OptionType.SECOND_LEVEL_FILTER.value && singleFilterOptions.isNotEmpty()) {
                aggregateOptions.add(singleFilterOptions)
                singleFilterOptions = mutableSetOf()
            }

            // Values are lowercased with the Czech locale before lookup because every path that
            // adds to selected stores lowercase.
            opt.value?.lowercase(locale)
                ?.takeIf { value -> value in selected }
                ?.run { singleFilterOptions.add(this) }
        }

        if(singleFilterOptions.isNotEmpty()) {
            aggregateOptions.add(singleFilterOptions)
        }
        return aggregateOptions
    }


    fun getAllFiltersByType(optionType: Int): List<String> {
        return options
            .filter { it.type == optionType }
            .mapNotNull { option -> option.value }
    }

    /**
     * Matching ignores case, but the value is returned as written in the option.
     */
    fun getSelectedByType(typeOfOption: Int): List<String> {
        return options
            .filter { it.type == typeOfOption }
            .mapNotNull { option ->
                option.value?.takeIf { value -> value.lowercase(locale) in selected }
            }
    }


    fun synchronizeToSharedPrefs() {
        val key = "${sectionGuid}_selected_options"
        // Each section has its own key. The copy is written with commit, so the write finishes
        // before this returns.
        sharedPref.edit().putStringSet(key, HashSet(selected)).commit()
    }

    fun addRemoveAndClone(toAdd: String, toRemove: List<String>): FilterPrefs {
        selected.add(toAdd.lowercase(locale))
        selected.removeAll(toRemove.map { it.lowercase(locale) })
        return FilterPrefs(sectionGuid, options, newOptionsPredicates, selected)
    }

    fun removeAddAndClone(toRemove1: String, toRemove2: String, toAdd: List<String>): FilterPrefs {
        selected.remove(toRemove1.lowercase(locale))
        selected.remove(toRemove2.lowercase(locale))
        selected.addAll(toAdd.map { it.lowercase(locale) })
        return FilterPrefs(sectionGuid, options, newOptionsPredicates, selected)
    }

    fun addAndClone(value: String): FilterPrefs {
        selected.add(value.lowercase(locale))
        return FilterPrefs(sectionGuid, options, newOptionsPredicates, selected)
    }

    fun removeAndCLone(value: String): FilterPrefs {
        selected.remove(value.lowercase(locale))
        return FilterPrefs(sectionGuid, options, newOptionsPredicates, selected)
    }

    fun removeAndCloneFromChip(chipName: String): FilterPrefs {
        // Maps a displayed chip name back to its option by a name match that ignores case. Both
        // the raw and the lowercased value are removed. If no option matches, selected is
        // unchanged but a new instance is still built and saved.
        val value = options.find { opt -> opt.name?.lowercase(locale) == chipName.lowercase(locale) }?.value
        value?.also { selected.remove(it); selected.remove(it.lowercase(locale)) }
        return FilterPrefs(sectionGuid, options, newOptionsPredicates, selected)
    }

    fun getStringsForChips(): List<String> {
        // Accepts a value stored either raw or lowercased, and returns names in option order.
        return options
            .filter { opt -> opt.value in selected || opt.value?.lowercase(locale) in selected }
            .mapNotNull { option -> option.name }
    }

    fun shouldShowItem(item: ItemFull): Boolean {
        val itemAttributes = item.attributes
            .filter { attr -> attr.type == AttributeType.TAG.value }
            .mapNotNull { attr -> attr.value }
            .map { it.lowercase(locale) }

        // An item is shown when any of its TAG attributes falls in at least one group; with
        // nothing selected there are no groups and no item is shown.
        val matchingAggregateRules = flattened.filter { flatten ->
            itemAttributes
                .filter { attr -> flatten.contains(attr) }
                .isNotEmpty()
        }
        return matchingAggregateRules.isNotEmpty()
    }

    fun isChecked(headerOpt: Option): Boolean {
        return headerOpt.value?.lowercase(locale) in selected
    }


    companion object {
        /**
         * One locale is shared by every case fold, so stored and compared values fold identically.
         */
        val locale = Locale("cs", "CZ")
        /**
         * Built on first access, which requires the application context to be available by then.
         */
        val sharedPref: SharedPreferences by lazy {
            val masterKey = MasterKey.Builder(CzechCityGuide.appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                CzechCityGuide.appContext,
                "encrypted_shared_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        fun loadFromSharedPrefs(
            sectionGuid: Long,
            options: List<Option>,
            allOptionsAsDefault: Boolean = false
        ): FilterPrefs {
            // These defaults apply only when the section has no stored key. With
            // allOptionsAsDefault, every second-level value starts out selected.
            val defaultOptions: MutableSet<String?> = if (allOptionsAsDefault) {
                options
                    .filter { opt -> opt.type == OptionType.SECOND_LEVEL_FILTER.value }
                    .map { opt -> opt.value?.lowercase(locale) }
                    .toMutableSet()
            } else mutableSetOf()

            val selectedOptions: MutableSet<String> = HashSet(
                sharedPref.getStringSet(
                    "${sectionGuid}_selected_options",
                    defaultOptions
                )
                    ?.filter { selectedValue ->
                        options.find { it.value?.lowercase(locale) == selectedValue.lowercase(locale) } != null
                    }
                    ?: emptyList()
            )

            val seenOptions = HashSet(
                sharedPref.getStringSet(
                    "${sectionGuid}_seen_options",
                    mutableSetOf()
                ) ?: emptySet()
            )

            // Third-level values not yet recorded as seen, compared by exact string.
            val notSeenOptions = options
                .filter { it.type == OptionType.THIRD_LEVEL_FILTER.value }
                .mapNotNull { it.value }
                .minus(seenOptions)

            return FilterPrefs(
                sectionGuid = sectionGuid,
                options = options,
                newOptionsPredicates = notSeenOptions,
                selected = selectedOptions,
                saveToSharedPrefs = allOptionsAsDefault
            )
        }

        fun optionNoticed(sectionGuid: Long, value: String) {
            val seenOptionsKey = "${sectionGuid}_seen_options"
            val seenOptions = sharedPref.getStringSet(seenOptionsKey, mutableSetOf()) ?: mutableSetOf()
            // The set read back is extended, then saved as a fresh HashSet with apply, which
            // writes asynchronously.
            seenOptions.add(value)
            sharedPref.edit().putStringSet(seenOptionsKey, HashSet(seenOptions)).apply()
        }
    }
}
