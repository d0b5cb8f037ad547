package model

import kotlinx.serialization.Serializable

/** A vault entry as the web client hands it over; the secret stays encrypted in wrapped_obj. */
@Serializable
data class Account(
    val id: String = "",
    val url: String = "",
    val name: String = "",
    val username: String = "",
    val isShared: Boolean = false,
    val wrapped_key: String = "",
    val wrapped_obj: String = "",
    val user_private_key: String = "",
    val user_public_key: String = ""
)
