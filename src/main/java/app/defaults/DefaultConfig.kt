package app.defaults

/** The config ErrorReporter.createConfig hands back. */
class DefaultConfig
