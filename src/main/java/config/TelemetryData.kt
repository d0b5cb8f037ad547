package config

/** What the web client reports of itself through window.getTelemetryData(). */
data class TelemetryData(
    val environment: String,
    val branch: String,
    val version: String,
    val apiVersion: String
)
