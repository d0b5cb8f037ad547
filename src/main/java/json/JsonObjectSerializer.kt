package json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

/**
 * Encodes a JsonObject as a map of string keys to elements. Both directions call verify() on the
 * encoder or decoder first.
 */
object JsonObjectSerializer : KSerializer<JsonObject> {
    override val descriptor: SerialDescriptor = JsonObjectDescriptor

    override fun serialize(encoder: Encoder, value: JsonObject) {
        // Verification runs before any map output is written.
        encoder.verify()
        MapSerializer(String.serializer(), JsonElementSerializer).serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): JsonObject {
        decoder.verify()
        // Keys are decoded as strings and values through JsonElementSerializer. The map is then
        // wrapped as it is.
        val map = MapSerializer(String.serializer(), JsonElementSerializer).deserialize(decoder)
        return JsonObject(map)
    }

    /**
     * Descriptor of the string-to-element map serializer, reported under the
     * `kotlinx.serialization.json.JsonObject` serial name.
     */
    @OptIn(SealedSerializationApi::class)
    object JsonObjectDescriptor : SerialDescriptor by MapSerializer(String.serializer(), JsonElementSerializer).descriptor {
        /**
         * Only the serial name is overridden. Kind and element descriptors come from the map
         * descriptor.
         */
        @ExperimentalSerializationApi
        override val serialName: String = "kotlinx.serialization.json.JsonObject"

    }
}

/** The library's serializer of any JSON element. */
private val JsonElementSerializer = JsonElement.serializer()

/** A JsonObject can only be written by a JSON format. */
private fun Encoder.verify() {
    check(this is JsonEncoder) { "This serializer can be used only with Json format, not with ${this::class}" }
}

/** A JsonObject can only be read by a JSON format. */
private fun Decoder.verify() {
    check(this is JsonDecoder) { "This serializer can be used only with Json format, not with ${this::class}" }
}
