package json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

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
    object JsonObjectDescriptor : SerialDescriptor by MapSerializer(String.serializer(), JsonElementSerializer).descriptor {
        /**
         * Only the serial name is overridden. Kind and element descriptors come from the map
         * descriptor.
         */
        @ExperimentalSerializationApi
        override val serialName: String = "kotlinx.serialization.json.JsonObject"

    }
}
