package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * The latest values of both sources as a pair, emitted on every change once both hold a non-null
 * value.
 */
fun <A, B> zip(a: LiveData<A>, b: LiveData<B>): LiveData<Pair<A, B>> {
    val result = MediatorLiveData<Pair<A, B>>()
    fun update() {
        val valueA = a.value
        val valueB = b.value
        // If either value is null, nothing is emitted and the last pair stays.
        if (valueA != null && valueB != null) result.value = Pair(valueA, valueB)
    }
    // Each change reads both current values, so one change in either source emits at most one
    // pair.
    result.addSource(a) { update() }
    result.addSource(b) { update() }
    return result
}

/** As [zip] for three sources. */
fun <A, B, C> LiveData<A>.zip(b: LiveData<B>, c: LiveData<C>): LiveData<Triple<A, B, C>> {
    val a = this
    val result = MediatorLiveData<Triple<A, B, C>>()
    fun update() {
        val valueA = a.value
        val valueB = b.value
        val valueC = c.value
        if (valueA != null && valueB != null && valueC != null) result.value = Triple(valueA, valueB, valueC)
    }
    result.addSource(a) { update() }
    result.addSource(b) { update() }
    result.addSource(c) { update() }
    return result
}
