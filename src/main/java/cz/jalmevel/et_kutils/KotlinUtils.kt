package cz.jalmevel.et_kutils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Runs [block] with both values when neither is null; null otherwise. */
inline fun <A : Any, B : Any, R> lets(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

/**
 * Four-value form; any null skips the block.
 */
inline fun <A : Any, B : Any, C : Any, D : Any, R> lets(a: A?, b: B?, c: C?, d: D?, block: (A, B, C, D) -> R): R? =
    if (a != null && b != null && c != null && d != null) block(a, b, c, d) else null

/** Null for a null or blank string. */
fun String?.notBlank(): String? = if (this.isNullOrBlank()) null else this

/** The same time of day [days] days later (earlier when negative). */
fun Date.addXdays(days: Int): Date = Calendar.getInstance().apply {
    time = this@addXdays
    // Rolls over months and years and keeps the wall time across a DST change, e.g. Jan 31 plus 1
    // gives Feb 1.
    add(Calendar.DAY_OF_MONTH, days)
}.time

/** Formatted with a SimpleDateFormat pattern in the default locale. */
fun Date.toString(format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(this)

/** The value's text as a text/plain multipart part; null gives an empty part. */
fun Any?.toPlainTextRequestBody(): RequestBody = (this?.toString() ?: "").toRequestBody("text/plain".toMediaType())
