package cz.jalmevel.et_kutils.network.repository

import cz.jalmevel.et_kutils.network.NetworkResource

/**
 * A [NetworkResource] for data that is never stored locally: every instance loads from the
 * network.
 */
abstract class NetworkOnlyResource<T> : NetworkResource<T>()
