package app.util

/** The type of [CoroutineHelpers.cache]; nothing in the app stores one there. */
class Cache
