/*
 * Holds one lenient Json for the bridge. decodeFromString is inline and reified, so callers need
 * no explicit serializer.
 */
package json

import kotlinx.serialization.json.Json

/** The Json instance the bridge decodes the web client's data with. */
object JsonCodec {
    /** Skips the fields the web client sends that the app's models do not hold. */
    val json: Json = Json { ignoreUnknownKeys = true }

    inline fun <reified T> decodeFromString(string: String): T = json.decodeFromString(string)
}
