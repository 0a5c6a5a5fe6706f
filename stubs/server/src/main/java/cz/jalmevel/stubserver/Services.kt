// Stand-in for the city's web services and the weather service (part of the local stub server):
// each answer is computed from the request, the tables of services.json and what was sent before.
package cz.jalmevel.stubserver

import com.squareup.moshi.Moshi
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.random.Random

/** Routes a request by its last path segments and answers it; one request at a time. */
class Services(private val dataDir: File, private val baseUrl: () -> String) {

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val data = obj(json.fromJson(File(dataDir, "services.json").readText()))
    private val zone: ZoneId = ZoneId.systemDefault()
    private val ids = AtomicLong(900_000)

    private val activities = list(data["booking"]).map { Activity(obj(it)) }
    private val places = list(data["weather"]).map { Place(obj(it)) }
    private val stops = list(obj(data["transit"])["stops"]).map { obj(it) }.associateBy { it.s("id") }
    private val lines = list(obj(data["transit"])["lines"]).map { obj(it) }
    private val alerts = list(obj(data["transit"])["alerts"]).map { obj(it) }
    private val parkings = list(data["parking"]).map { obj(it) }
    private val feelingTypes = list(data["feelingTypes"]).map { obj(it) }
    private val submissionSections = obj(data["submissions"])

    private val reservations = ArrayList<Map<String, Any?>>()
    private val ratings = list(data["ratings"]).mapIndexed { i, it ->
        val seed = obj(it)
        Rating(i + 1, seed.s("guid"), seed.i("rating"), seed.s("description"), seed.s("user"),
            LocalDateTime.now(zone).minusHours(seed.i("hoursAgo").toLong()))
    }.toMutableList()
    private val users = list(data["users"]).map { obj(it) }.associateTo(LinkedHashMap()) { user ->
        user.s("email").lowercase() to (user - "password" + ("password" to hash(user.s("password"))))
    }
    private val tokens = HashMap<String, String>()
    private val feelings = list(data["feelings"]).mapIndexed { i, it ->
        val seed = obj(it)
        mapOf("id" to i + 1, "feelingTypeId" to seed.i("type"), "latitude" to seed.d("lat"), "longitude" to seed.d("lon"),
            "description" to seed["description"], "createdAt" to OffsetDateTime.now(zone).withNano(0).minusHours(seed.i("hoursAgo").toLong()).toString())
    }.toMutableList()
    private val surveyAnswers = ArrayList<Map<String, Any?>>()
    private val defects = ArrayList<Map<String, Any?>>()
    private val events = ArrayList<Map<String, Any?>>()
    private val uploads = HashMap<String, Part>()

    @Synchronized
    fun handle(r: Request): Response {
        if ("files" in r.segments) return file(r.segments.subList(r.segments.lastIndexOf("files") + 1, r.segments.size))
        if (r.segment(1) == "uploads") return uploads[r.segment(0)]?.let { Response(200, it.contentType ?: "application/octet-stream", it.bytes) }
            ?: throw HttpError(404, "No upload ${r.segment(0)}")
        return when (r.segment(0)) {
            "database.xml", "get_xml" -> feed()
            "available_days" -> bookingDays(r)
            "available_terms" -> bookingTerms(r)
            "reserve" -> reserve(r)
            "get_ratings_info" -> ratingInfo(r.required("guid"))
            "get_ratings" -> ratingList(r)
            "add_rating" -> addRating(r)
            "daily" -> if (r.segment(1) == "forecast") weather(r) else notFound(r)
            "departs" -> departures(r)
            "mhd_positions" -> vehicles()
            "parking" -> jsonResponse(parkingGeoJson())
            "login" -> login(r)
            "register" -> register(r)
            "feeling_types" -> feelingTypes(r)
            "feelings" -> jsonResponse(feelingsGeoJson())
            "add_feeling" -> addFeeling(r)
            "send_survey" -> survey(r)
            "add_defect" -> defect(r)
            "add_event" -> event(r)
            else -> notFound(r)
        }
    }

    private fun notFound(r: Request): Response = throw HttpError(404, "No service for /${r.segments.joinToString("/")}")

    //region feed and files

    /**
     * database.xml with {BASE} as this server, {DATE:+N} / {DATE:+NTHH:mm} as dates N days from
     * today, {PARKING:id} as the free/total places of a car park now, and the defects and events
     * sent so far as items of their sections.
     */
    private fun feed(): Response {
        val xml = File(dataDir, "database.xml").readText()
            .replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "")
            .replace(Regex(""">\s+<"""), "><")
            .replace(Regex("""\{DATE:([+-]?\d+)(?:T(\d\d:\d\d))?\}""")) { m ->
                val day = LocalDate.now(zone).plusDays(m.groupValues[1].toLong())
                if (m.groupValues[2].isEmpty()) day.toString()
                else day.atTime(LocalTime.parse(m.groupValues[2])).atZone(zone).toOffsetDateTime().toString()
            }
            .replace(Regex("""\{PARKING:(\w+)\}""")) { m ->
                val parking = parkings.firstOrNull { it.s("id") == m.groupValues[1] } ?: throw IllegalStateException(m.value)
                "${freePlaces(parking)}/${parking.i("capacity")}"
            }
            .replace("</entities>", submittedEntities() + "</entities>")
            .replace("{BASE}", baseUrl())
        return Response(200, "application/xml; charset=utf-8", xml.toByteArray())
    }

    private fun file(path: List<String>): Response {
        val root = File(dataDir, "files").canonicalFile
        val file = File(root, path.joinToString("/")).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path)) throw HttpError(404, "No file ${path.joinToString("/")}")
        val type = when (file.extension) {
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "pdf" -> "application/pdf"
            "gpx" -> "application/gpx+xml"
            "geojson", "json" -> "application/json; charset=utf-8"
            else -> "application/octet-stream"
        }
        val bytes = if (type.contains("charset") || file.extension == "gpx") file.readText().replace("{BASE}", baseUrl()).toByteArray() else file.readBytes()
        return Response(200, type, bytes)
    }

    private fun submittedEntities(): String = defects.joinToString("") { defectXml(it) } + events.joinToString("") { eventXml(it) }

    private fun defectXml(d: Map<String, Any?>): String {
        val guid = d["guid"] as Long
        return el("item", "guid" to guid, "itemSection" to submissionSections.s("defectSection"), "type" to DEFECT, "sortIndex" to -guid,
            "title" to (d["category"] ?: "Závada"), "place" to d["address"], "latitude" to d["latitude"],
            "longitude" to d["longitude"], "thumbnailUrl" to d["photo"], body = prop("text", d["desc"])) +
            el("date", "guid" to guid, "dateItem" to guid, "startDate" to d["reported"]) +
            el("attribute", "guid" to guid, "attributeItem" to guid, "type" to DEFECT_COMMENT,
                body = prop("text", "Přijato ke zpracování dne ${CREATED.format(OffsetDateTime.parse(d["reported"] as String))}") + prop("value", "Stav")) +
            (d["photo"]?.let { el("attribute", "guid" to guid + 1, "attributeItem" to guid, "type" to SLIDER_IMAGE, "url" to it) } ?: "")
    }

    private fun eventXml(e: Map<String, Any?>): String = buildString {
        val guid = e["guid"] as Long
        append(el("item", "guid" to guid, "itemSection" to submissionSections.s("eventSection"), "sortIndex" to guid,
            "title" to e["name"], "url" to e["url"], "place" to listOfNotNull(e["place"], e["placeNote"]).joinToString(", "),
            "latitude" to e["lat"], "longitude" to e["lng"], body = prop("text", e["description"])))
        append(el("date", "guid" to guid, "dateItem" to guid, "startDate" to e["dateFrom"], "endDate" to e["dateTo"]))
        e["type"]?.let { append(el("attribute", "guid" to guid, "attributeItem" to guid, "type" to TAG, body = prop("value", it))) }
        (e["images"] as List<*>).forEachIndexed { i, url ->
            append(el("attribute", "guid" to guid + 1 + i, "attributeItem" to guid, "type" to SLIDER_IMAGE, "url" to url))
        }
        e["phone"]?.let { append(el("contact", "guid" to guid, "contactItem" to guid, "type" to 1, "value" to it)) }
        e["email"]?.let { append(el("contact", "guid" to guid + 1, "contactItem" to guid, "type" to 2, "value" to it)) }
    }

    private fun storeUpload(part: Part, name: String): String {
        val extension = part.filename?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() } ?: "bin"
        uploads["$name.$extension"] = part
        return "${baseUrl()}/uploads/$name.$extension"
    }

    //endregion

    //region booking

    private class Activity(m: Map<String, Any?>) {
        val id = m.s("id")
        val weekdays = list(m["weekdays"]).map { (it as Number).toInt() }.toSet()
        val from = minutes(m.s("from"))
        val to = minutes(m.s("to"))
        val slot = m.i("slotMinutes")
        val daysAhead = m.i("daysAhead")
    }

    private fun activity(r: Request) = r.required("cinnostID").let { id ->
        activities.firstOrNull { it.id == id } ?: throw HttpError(404, "Unknown cinnostID $id")
    }

    /** Terms of the day not reserved yet and not past. */
    private fun freeTerms(activity: Activity, day: LocalDate): List<LocalTime> {
        if (day.dayOfWeek.value !in activity.weekdays) return emptyList()
        val taken = reservations.filter { it["activity"] == activity.id && it["day"] == day }.map { it["time"] }
        val now = LocalDateTime.now(zone)
        return (activity.from..activity.to - activity.slot step activity.slot)
            .map { LocalTime.of(it / 60, it % 60) }
            .filter { it !in taken && day.atTime(it).isAfter(now) }
    }

    private fun bookingDays(r: Request): Response {
        val activity = activity(r)
        val today = LocalDate.now(zone)
        val days = (0L..activity.daysAhead).map { today.plusDays(it) }.filter { freeTerms(activity, it).isNotEmpty() }
        return xmlResponse(days.joinToString("") { bookingAttribute(r, BOOKING_DAY, DAY.format(it)) })
    }

    private fun bookingTerms(r: Request): Response {
        val terms = freeTerms(activity(r), parseDay(r.required("day")))
        return xmlResponse(terms.joinToString("") { bookingAttribute(r, BOOKING_TERM, TIME.format(it)) })
    }

    private fun reserve(r: Request): Response {
        val activity = activity(r)
        val name = r.required("name")
        val email = r.required("email")
        if (!EMAIL.matches(email)) throw HttpError(400, "Invalid email $email")
        val day = parseDay(r.required("day"))
        val time = try { LocalTime.parse(r.required("time"), TIME) } catch (e: Exception) { throw HttpError(400, "Invalid time") }
        if (time !in freeTerms(activity, day)) throw HttpError(409, "Termín ${DAY.format(day)} ${TIME.format(time)} není volný")
        val id = reservations.size + 1
        reservations.add(mapOf("id" to id, "activity" to activity.id, "day" to day, "time" to time, "name" to name,
            "email" to email, "phone" to r.param("phone")))
        return xmlResponse(el("attribute", "guid" to ids.incrementAndGet(), "attributeItem" to r.param("attributeItem"),
            "name" to "reservation", "type" to BOOKING,
            body = prop("text", "Rezervace č. $id na ${DAY.format(day)} ${TIME.format(time)} pro $name") + prop("value", id)))
    }

    private fun bookingAttribute(r: Request, type: Int, value: String) =
        el("attribute", "guid" to ids.incrementAndGet(), "attributeItem" to r.param("attributeItem"), "type" to type, body = prop("value", value))

    private fun parseDay(text: String): LocalDate =
        try { LocalDate.parse(text.trim(), DAY_PARSER) } catch (e: Exception) { throw HttpError(400, "Invalid day $text") }

    //endregion

    //region ratings

    private class Rating(val id: Int, val guid: String, val rating: Int, val description: String, val user: String, val created: LocalDateTime)

    private fun ratingInfo(guid: String): Response {
        val list = ratings.filter { it.guid == guid }
        val average = if (list.isEmpty()) 0.0 else list.map { it.rating }.average()
        return jsonResponse(mapOf("guid" to guid, "avgRating" to (average * 100).roundToInt() / 100.0, "count" to list.size))
    }

    private fun ratingList(r: Request): Response {
        val guid = r.required("guid")
        val limit = r.param("limit")?.toIntOrNull() ?: Int.MAX_VALUE
        return jsonResponse(ratings.filter { it.guid == guid }.sortedByDescending { it.created }.take(limit).map {
            mapOf("id" to it.id, "guid" to it.guid, "rating" to it.rating, "description" to it.description, "user" to it.user,
                "createdAtText" to CREATED.format(it.created))
        })
    }

    /** One rating per user and guid: a new one replaces the user's earlier one. */
    private fun addRating(r: Request): Response {
        if (r.method != "POST") throw HttpError(405, "POST only")
        val token = r.authorization?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw HttpError(401, "Sign in to rate")
        val guid = r.required("guid")
        val rating = r.required("rating").toIntOrNull()?.takeIf { it in 1..5 } ?: throw HttpError(400, "Rating must be 1 to 5")
        val user = tokens[token]?.let { users[it] }?.let { "${it.s("firstname")} ${it.s("surname").take(1)}." }
            ?: "Uživatel ${abs(token.hashCode()) % 10000}"
        ratings.removeAll { it.guid == guid && it.user == user }
        ratings.add(Rating((ratings.maxOfOrNull { it.id } ?: 0) + 1, guid, rating, r.param("description") ?: "", user, LocalDateTime.now(zone)))
        return ratingInfo(guid)
    }

    //endregion

    //region weather

    private class Place(m: Map<String, Any?>) {
        val name = m.s("name")
        val country = m.s("country")
        val lat = m.d("lat")
        val lon = m.d("lon")
        val zone: ZoneId = ZoneId.of(m.s("zone"))
        val high = list(m["high"]).map { (it as Number).toDouble() }
        val low = list(m["low"]).map { (it as Number).toDouble() }
        val wetDays = list(m["wetDays"]).map { (it as Number).toDouble() }
    }

    /**
     * Daily forecast for the nearest place of the table: its monthly normals varied per day by a
     * generator seeded with the place and the date, so a day keeps its weather between requests.
     */
    private fun weather(r: Request): Response {
        val lat = r.param("lat")?.toDoubleOrNull()
        val lon = r.param("lon")?.toDoubleOrNull()
        // Only lat and lon are read, so a request by city name, which the weather service also
        // accepts, ends here in 400.
        if (lat == null || lon == null) throw HttpError(400, "Nothing to geocode")
        // The weather service forecasts for the coordinates given; here the nearest place of the
        // table answers instead, however far away it is, and its name becomes the city.
        val place = places.minByOrNull { distanceKm(lat, lon, it.lat, it.lon) }!!
        val count = (r.param("cnt")?.toIntOrNull() ?: 7).coerceIn(1, 16)
        val units = r.param("units") ?: "standard"
        // Any other lang gets the English descriptions, whereas the weather service translates
        // into many languages.
        val czech = r.param("lang") in setOf("cz", "cs")
        fun temp(celsius: Double) = (when (units) {
            "metric" -> celsius
            "imperial" -> celsius * 9 / 5 + 32
            else -> celsius + 273.15
        } * 100).roundToLong() / 100.0
        val today = LocalDate.now(place.zone)
        val days = (0 until count).map { i ->
            val date = today.plusDays(i.toLong())
            val random = Random(place.name.hashCode() * 100_003L + date.toEpochDay())
            val month = date.monthValue - 1
            val high = place.high[month] + random.nextDouble(-3.0, 3.0)
            val low = minOf(place.low[month] + random.nextDouble(-3.0, 3.0), high - 2)
            val wet = place.wetDays[month] / date.lengthOfMonth()
            val roll = random.nextDouble()
            // Only these ten condition ids can occur, a small part of the weather service's list.
            val id = when {
                roll < wet * 0.2 && high > 20 -> 211
                roll < wet && high < 2 -> 600
                roll < wet * 0.5 -> 501
                roll < wet -> 500
                low < 3 && roll > 0.9 -> 741
                else -> listOf(800, 800, 801, 802, 803, 804)[random.nextInt(6)]
            }
            // A day holds only dt, temp, humidity and weather. The weather service's daily entries
            // also carry fields such as pressure, wind and clouds, which a reader of this answer
            // does not get.
            mapOf(
                "dt" to date.atTime(12, 0).atZone(place.zone).toEpochSecond(),
                "temp" to mapOf("day" to temp(high - 1), "min" to temp(low), "max" to temp(high), "night" to temp(low + 1),
                    "eve" to temp((high + low) / 2 + 1), "morn" to temp(low + 2)),
                "humidity" to (55 + wet * 80 + random.nextInt(-5, 6)).roundToInt(),
                "weather" to CONDITIONS.getValue(id).let { condition ->
                    listOf(mapOf("id" to id, "main" to condition.main, "description" to if (czech) condition.czech else condition.english,
                        "icon" to condition.icon))
                }
            )
        }
        // The city object has no id or population here, unlike the weather service's answer.
        return jsonResponse(mapOf(
            "city" to mapOf("name" to place.name, "country" to place.country, "coord" to mapOf("lat" to place.lat, "lon" to place.lon),
                "timezone" to place.zone.rules.getOffset(Instant.now()).totalSeconds),
            "cod" to "200", "cnt" to count, "list" to days))
    }

    //endregion

    //region transit and parking

    private class Trip(val line: Map<String, Any?>, val stopIds: List<String>, val minutes: List<Int>, val start: LocalDateTime) {
        val end: LocalDateTime get() = start.plusMinutes(minutes.last().toLong())
        /** Minutes late: a deterministic share of the running trips is late 1 to 4 minutes. */
        fun delay(now: LocalDateTime): Int? =
            if (start.isAfter(now)) null else abs("${line.s("line")}${stopIds.first()}$start".hashCode() % 10).let { if (it < 6) 0 else it - 5 }
    }

    /** Trips of each line in both directions starting yesterday, today and tomorrow. */
    private fun trips(): List<Trip> {
        val today = LocalDate.now(zone)
        return lines.flatMap { line ->
            val ids = list(line["stops"]).map { it as String }
            val minutes = list(line["minutes"]).map { (it as Number).toInt() }
            val back = minutes.reversed().map { minutes.last() - it }
            (-1L..1L).flatMap { offset ->
                (minutes(line.s("first"))..minutes(line.s("last")) step line.i("every")).flatMap { start ->
                    val time = today.plusDays(offset).atStartOfDay().plusMinutes(start.toLong())
                    listOf(Trip(line, ids, minutes, time), Trip(line, ids.reversed(), back, time))
                }
            }
        }
    }

    /**
     * Departures of the next three hours from the stop, as "line;destination;note;in N min;
     * delay type (0 on time, 1 no live data, 2 late);low floor".
     */
    private fun departures(r: Request): Response {
        val stopId = r.required("busStopId")
        if (stopId !in stops) throw HttpError(404, "Unknown stop $stopId")
        val now = LocalDateTime.now(zone).withSecond(0).withNano(0)
        val rows = trips().mapNotNull { trip ->
            val index = trip.stopIds.indexOf(stopId).takeIf { it >= 0 && it < trip.stopIds.size - 1 } ?: return@mapNotNull null
            val delay = trip.delay(now)
            val time = trip.start.plusMinutes((trip.minutes[index] + (delay ?: 0)).toLong())
            if (time.isBefore(now) || time.isAfter(now.plusHours(3))) return@mapNotNull null
            val note = if (delay != null && delay > 0) "Zpoždění $delay min" else ""
            val type = when { delay == null -> 1; delay > 0 -> 2; else -> 0 }
            time to listOf(trip.line.s("line"), stops.getValue(trip.stopIds.last()).s("name"), note,
                "${Duration.between(now, time).toMinutes()} min", type, if (trip.line["lowFloor"] == true) 1 else 0).joinToString(";")
        }.sortedBy { it.first }.take(10)
        val attributes = alerts.filter { stopId in list(it["stops"]) }.map { bookingAttribute(r, BUSSTOP_ALERT, it.s("text")) } +
            rows.map { bookingAttribute(r, BUSSTOP_DEPART, it.second) }
        return xmlResponse(attributes.joinToString(""))
    }

    /** Vehicles on their way now, placed between the stops they run between, as feed items. */
    private fun vehicles(): Response {
        val now = LocalDateTime.now(zone)
        val items = trips().filter { !it.start.isAfter(now) && it.end.isAfter(now) }.map { trip ->
            val elapsed = Duration.between(trip.start, now).seconds / 60.0 - (trip.delay(now) ?: 0)
            val index = trip.minutes.indexOfLast { it <= elapsed }.coerceIn(0, trip.minutes.size - 2)
            val fraction = ((elapsed - trip.minutes[index]) / (trip.minutes[index + 1] - trip.minutes[index])).coerceIn(0.0, 1.0)
            val from = stops.getValue(trip.stopIds[index])
            val to = stops.getValue(trip.stopIds[index + 1])
            val delay = trip.delay(now) ?: 0
            el("item", "guid" to abs("${trip.line.s("line")}${trip.stopIds.first()}${trip.start}".hashCode().toLong()),
                "type" to 9, "title" to "Linka ${trip.line.s("line")} → ${stops.getValue(trip.stopIds.last()).s("name")}",
                "place" to "Další zastávka: ${to.s("name")}",
                "latitude" to from.d("lat") + (to.d("lat") - from.d("lat")) * fraction,
                "longitude" to from.d("lon") + (to.d("lon") - from.d("lon")) * fraction,
                body = prop("text", if (delay > 0) "Zpoždění $delay min" else "Bez zpoždění"))
        }
        return xmlResponse(items.joinToString(""))
    }

    /** Free places now: the car park's daily occupancy curve with a small variation every 5 minutes. */
    private fun freePlaces(parking: Map<String, Any?>): Int {
        val now = LocalDateTime.now(zone)
        val hour = now.hour + now.minute / 60.0
        val weekend = now.dayOfWeek.value >= 6
        val occupancy = when {
            parking.s("profile") == "residential" -> 0.85 - 0.45 * exp(-(hour - 12) * (hour - 12) / 20)
            weekend -> 0.2 + 0.4 * exp(-(hour - 15) * (hour - 15) / 12)
            else -> 0.25 + 0.65 * exp(-(hour - 11) * (hour - 11) / 18)
        } + Random(parking.s("id").hashCode() * 1000L + now.toLocalDate().toEpochDay() * 288 + (now.hour * 12 + now.minute / 5))
            .nextDouble(-0.05, 0.05)
        val capacity = parking.i("capacity")
        return (capacity - occupancy * capacity).roundToInt().coerceIn(0, capacity)
    }

    private fun parkingGeoJson() = featureCollection(parkings.map { parking ->
        val free = freePlaces(parking)
        feature(parking.d("lat"), parking.d("lon"), mapOf("etguid" to "parking-${parking.s("id")}", "ettitle" to parking.s("name"),
            "ettext" to "Volná místa: $free z ${parking.i("capacity")}", "address" to parking.s("address"),
            "working_hours" to parking.s("hours"), "free" to free, "capacity" to parking.i("capacity")))
    })

    //endregion

    //region accounts

    private fun login(r: Request): Response {
        val user = users[r.required("email").trim().lowercase()]
        if (user == null || user["password"] != hash(r.required("password"))) throw HttpError(401, "Nesprávný e-mail nebo heslo")
        return userInfo(user)
    }

    private fun register(r: Request): Response {
        val email = r.required("email").trim()
        if (!EMAIL.matches(email)) throw HttpError(400, "Invalid email $email")
        if (r.required("password").length < 6) throw HttpError(400, "Heslo musí mít alespoň 6 znaků")
        if (users.containsKey(email.lowercase())) throw HttpError(409, "Účet $email již existuje")
        val user = mapOf("email" to email, "password" to hash(r.required("password")), "firstname" to r.param("firstname"),
            "surname" to r.param("surname"), "phone" to r.param("phone"))
        users[email.lowercase()] = user
        return userInfo(user)
    }

    /** The user's data with a new session token. */
    private fun userInfo(user: Map<String, Any?>): Response {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.s("email").lowercase()
        return jsonResponse(user - "password" + ("token" to token))
    }

    //endregion

    //region feelings

    private fun feelingTypes(r: Request): Response = jsonResponse(feelingTypes.map { type ->
        if (r.param("withVoteCount") == "1") type + ("voteCount" to feelings.count { it["feelingTypeId"] == type.i("id") }) else type
    })

    private fun feelingsGeoJson() = featureCollection(feelings.map { feeling ->
        val type = feelingTypes.first { it.i("id") == feeling["feelingTypeId"] }
        feature(feeling["latitude"] as Double, feeling["longitude"] as Double,
            feeling + mapOf("name" to type["name"], "color" to type["color"], "icon" to type["icon"]) - "latitude" - "longitude")
    })

    private fun addFeeling(r: Request): Response {
        if (r.method != "POST") throw HttpError(405, "POST only")
        val typeId = r.required("feelingTypeId").toIntOrNull()?.takeIf { id -> feelingTypes.any { it.i("id") == id } }
            ?: throw HttpError(400, "Unknown feelingTypeId")
        val lat = r.required("latitude").toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: throw HttpError(400, "Invalid latitude")
        val lon = r.required("longitude").toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: throw HttpError(400, "Invalid longitude")
        val feeling = mapOf("id" to feelings.size + 1, "feelingTypeId" to typeId, "latitude" to lat, "longitude" to lon,
            "description" to r.param("description"), "createdAt" to OffsetDateTime.now(zone).withNano(0).toString())
        feelings.add(feeling)
        return jsonResponse(feeling + ("voteCount" to feelings.count { it["feelingTypeId"] == typeId }))
    }

    //endregion

    //region survey, defect and event sends

    private fun survey(r: Request): Response {
        if (r.method != "POST") throw HttpError(405, "POST only")
        val name = r.required("surveyName")
        r.param("validTo")?.let { parseDate(it, endOfDay = true) }?.let {
            if (it.isBefore(LocalDateTime.now(zone))) throw HttpError(410, "Anketa $name skončila")
        }
        val answers = r.params.filterKeys { it in r.queryNames && it !in setOf("email", "surveyName", "validTo", "oneSignalId") }
        if (answers.isEmpty()) throw HttpError(400, "No answers")
        surveyAnswers.add(mapOf("surveyName" to name, "email" to r.param("email"), "oneSignalId" to r.param("oneSignalId"), "answers" to answers))
        return Response(200, "text/plain; charset=utf-8",
            "Odpověď č. ${surveyAnswers.count { it["surveyName"] == name }} v anketě $name uložena".toByteArray())
    }

    /** A defect report; it is listed in the defects section of the feed from now on. */
    private fun defect(r: Request): Response {
        if (r.method != "POST") throw HttpError(405, "POST only")
        val lat = r.param("latitude")?.let { it.toDoubleOrNull() ?: throw HttpError(400, "Invalid latitude") }
        val lon = r.param("longitude")?.let { it.toDoubleOrNull() ?: throw HttpError(400, "Invalid longitude") }
        if ((lat == null || lon == null) && r.param("address") == null) throw HttpError(400, "Position or address needed")
        val guid = ids.addAndGet(10)
        val defect = mapOf("guid" to guid, "customer" to r.param("customer"), "name" to r.param("name"), "email" to r.param("email"),
            "desc" to r.required("desc"), "latitude" to lat, "longitude" to lon, "address" to r.param("address"),
            "time" to r.param("time"), "category" to r.param("category"), "userId" to r.param("userId"),
            "reported" to OffsetDateTime.now(zone).withNano(0).toString(),
            "photo" to r.files.firstOrNull()?.let { storeUpload(it, "defect-$guid") })
        defects.add(defect)
        return xmlResponse(defectXml(defect))
    }

    /** A proposed event; it is listed in the events section of the feed from now on. */
    private fun event(r: Request): Response {
        if (r.method != "POST") throw HttpError(405, "POST only")
        val name = r.required("name")
        val from = parseDate(r.required("dateFrom")) ?: throw HttpError(400, "Invalid dateFrom")
        val to = r.param("dateTo")?.let { parseDate(it, endOfDay = true) ?: throw HttpError(400, "Invalid dateTo") }
        if (to != null && to.isBefore(from)) throw HttpError(400, "dateTo is before dateFrom")
        val guid = ids.addAndGet(20)
        val images = r.files.mapIndexed { i, part -> storeUpload(part, "event-$guid-$i") }
        val event = mapOf("guid" to guid, "name" to name, "type" to r.param("type"), "place" to r.param("place"),
            "placeNote" to r.param("placeNote"), "description" to r.param("description"), "url" to r.param("url"),
            "dateFrom" to from.atZone(zone).toOffsetDateTime().toString(), "dateTo" to to?.atZone(zone)?.toOffsetDateTime()?.toString(),
            "email" to r.param("email"), "phone" to r.param("phone"), "lat" to r.param("lat")?.toDoubleOrNull(),
            "lng" to r.param("lng")?.toDoubleOrNull(), "images" to images)
        events.add(event)
        return jsonResponse(event)
    }

    /**
     * ISO date or date-time, "d.M.yyyy[ H:mm]" or epoch milliseconds; a date alone is its start, or
     * with endOfDay its last minute.
     */
    private fun parseDate(text: String, endOfDay: Boolean = false): LocalDateTime? {
        val value = text.trim()
        val day = { date: LocalDate -> if (endOfDay) date.atTime(23, 59) else date.atStartOfDay() }
        return listOf<(String) -> LocalDateTime>(
            { OffsetDateTime.parse(it).atZoneSameInstant(zone).toLocalDateTime() },
            { LocalDateTime.parse(it) },
            { day(LocalDate.parse(it)) },
            { LocalDateTime.parse(it, DateTimeFormatter.ofPattern("d.M.yyyy H:mm")) },
            { day(LocalDate.parse(it, DAY_PARSER)) },
            { LocalDateTime.ofInstant(Instant.ofEpochMilli(it.toLong()), zone) }
        ).firstNotNullOfOrNull { runCatching { it(value) }.getOrNull() }
    }

    //endregion

    //region output

    private fun jsonResponse(value: Any): Response = Response(200, "application/json; charset=utf-8", json.toJson(whole(value)).replace("{BASE}", baseUrl()).toByteArray())

    /** Whole numbers read from services.json as Double are written without a fraction. */
    private fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value % 1 == 0.0 && abs(value) < 1e15) value.toLong() else value
        is Map<*, *> -> value.mapValues { whole(it.value) }
        is List<*> -> value.map { whole(it) }
        else -> value
    }

    private fun xmlResponse(entities: String): Response = Response(200, "application/xml; charset=utf-8",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><preparator><entities>$entities</entities></preparator>".toByteArray())

    private fun el(name: String, vararg attributes: Pair<String, Any?>, body: String = ""): String {
        val text = attributes.filter { it.second != null && it.second != "" }.joinToString("") { " ${it.first}=\"${escape(it.second.toString())}\"" }
        return if (body.isEmpty()) "<$name$text/>" else "<$name$text>$body</$name>"
    }

    private fun prop(name: String, value: Any?): String = value?.toString()?.takeIf { it.isNotEmpty() }?.let { "<$name>${escape(it)}</$name>" } ?: ""

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun featureCollection(features: List<Map<String, Any?>>) = mapOf("type" to "FeatureCollection", "features" to features)

    private fun feature(lat: Double, lon: Double, properties: Map<String, Any?>) = mapOf("type" to "Feature",
        "geometry" to mapOf("type" to "Point", "coordinates" to listOf(lon, lat)), "properties" to properties)

    //endregion

    /** A weather condition: its group, English and Czech description and icon. */
    private class Condition(val main: String, val english: String, val czech: String, val icon: String)

    companion object {
        // ItemType and AttributeType codes of the app
        private const val DEFECT = 6
        private const val SLIDER_IMAGE = 1
        private const val TAG = 12
        private const val BOOKING = 200
        private const val BOOKING_TERM = 400
        private const val BOOKING_DAY = 401
        private const val DEFECT_COMMENT = 601
        private const val BUSSTOP_DEPART = 801
        private const val BUSSTOP_ALERT = 802

        /** The app's FormatterUtils.FMT_DD_M_YYYY. */
        private val DAY = DateTimeFormatter.ofPattern("dd.M.yyyy")
        private val DAY_PARSER = DateTimeFormatter.ofPattern("d.M.yyyy")
        private val TIME = DateTimeFormatter.ofPattern("HH:mm")
        private val CREATED = DateTimeFormatter.ofPattern("d.M.yyyy H:mm")
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

        /** Weather conditions by id. */
        private val CONDITIONS = mapOf(
            211 to Condition("Thunderstorm", "thunderstorm", "bouřka", "11d"),
            500 to Condition("Rain", "light rain", "slabý déšť", "10d"),
            501 to Condition("Rain", "moderate rain", "déšť", "10d"),
            600 to Condition("Snow", "light snow", "slabé sněžení", "13d"),
            741 to Condition("Fog", "fog", "mlha", "50d"),
            800 to Condition("Clear", "clear sky", "jasno", "01d"),
            801 to Condition("Clouds", "few clouds", "skoro jasno", "02d"),
            802 to Condition("Clouds", "scattered clouds", "polojasno", "03d"),
            803 to Condition("Clouds", "broken clouds", "oblačno", "04d"),
            804 to Condition("Clouds", "overcast clouds", "zataženo", "04d")
        )

        private fun minutes(hhmm: String) = LocalTime.parse(hhmm).let { it.hour * 60 + it.minute }

        private fun hash(password: String) =
            MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val x = Math.toRadians(lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2))
            val y = Math.toRadians(lat2 - lat1)
            return Math.sqrt(x * x + y * y) * 6371.0
        }

        @Suppress("UNCHECKED_CAST")
        private fun obj(value: Any?) = value as Map<String, Any?>

        private fun list(value: Any?) = value as? List<*> ?: emptyList<Any?>()

        private fun Map<String, Any?>.s(key: String): String = this[key]?.let { if (it is Double && it % 1 == 0.0) it.toLong().toString() else it.toString() } ?: ""

        private fun Map<String, Any?>.i(key: String): Int = (this[key] as Number).toInt()

        private fun Map<String, Any?>.d(key: String): Double = (this[key] as Number).toDouble()
    }
}
