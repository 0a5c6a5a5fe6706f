package cz.jalmevel.cityguide

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.preparator.UserInfo
import cz.jalmevel.cityguide.utils.GeonotifTime
import cz.jalmevel.et_importer.data.type.StringPath
import java.util.Date
import java.util.TreeMap
import java.util.TreeSet

/**
 * Column conversions of the database (the @TypeConverter methods) and the JSON forms in which
 * CityguidePrefs keeps its values. A null or blank JSON string reads as null.
 */
class TypeConvertors {

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun timestampToDate(timestamp: Long?): Date? = timestamp?.let { Date(it) }

    @TypeConverter
    fun stringPathToString(path: StringPath?): String? = path?.value

    @TypeConverter
    fun stringToStringPath(value: String?): StringPath? = value?.let { StringPath(it) }

    @TypeConverter
    fun optionsToJson(options: List<Option>?): String? = options?.let { optionsAdapter.toJson(it) }

    @TypeConverter
    fun optionsFromJson(json: String?): List<Option>? = read(optionsAdapter, json)

    fun mapSSetSToJson(map: TreeMap<String, Set<String>>?): String? = map?.let { mapSSetSAdapter.toJson(it) }

    fun mapSSetSFromJson(json: String?): TreeMap<String, Set<String>>? = read(mapSSetSAdapter, json)?.let { TreeMap(it) }

    fun mapSSToJson(map: TreeMap<String, String>?): String? = map?.let { mapSSAdapter.toJson(it) }

    fun mapSSFromJson(json: String?): TreeMap<String, String>? = read(mapSSAdapter, json)?.let { TreeMap(it) }

    fun longSetToJson(set: Set<String>?): String? = set?.let { stringSetAdapter.toJson(it) }

    fun longSetFromJson(json: String?): TreeSet<String>? = read(stringSetAdapter, json)?.let { TreeSet(it) }

    fun userInfoToJson(info: UserInfo?): String? = info?.let { userInfoAdapter.toJson(it) }

    fun userInfoFromJson(json: String?): UserInfo? = read(userInfoAdapter, json)

    fun geonotifTimeToJson(list: List<GeonotifTime>?): String? = list?.let { geonotifTimeAdapter.toJson(it) }

    fun geonotifTimeFromJson(json: String?): List<GeonotifTime>? = read(geonotifTimeAdapter, json)

    private fun <T> read(adapter: JsonAdapter<T>, json: String?): T? =
        if (json.isNullOrBlank()) null else adapter.fromJson(json)

    companion object {
        private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

        private val optionsAdapter: JsonAdapter<List<Option>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Option::class.java))
        private val mapSSetSAdapter: JsonAdapter<Map<String, Set<String>>> = moshi.adapter(
            Types.newParameterizedType(
                Map::class.java, String::class.java,
                Types.newParameterizedType(Set::class.java, String::class.java)
            )
        )
        private val mapSSAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))
        private val stringSetAdapter: JsonAdapter<Set<String>> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, String::class.java))
        private val userInfoAdapter: JsonAdapter<UserInfo> = moshi.adapter(UserInfo::class.java)
        private val geonotifTimeAdapter: JsonAdapter<List<GeonotifTime>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, GeonotifTime::class.java))
    }
}
