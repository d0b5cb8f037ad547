package json

import kotlinx.serialization.json.Json

/** Hands out the bridge's shared [Json] instance. */
class JsonMapper(val json: Json = JsonCodec.json)
