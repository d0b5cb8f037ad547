package app.regions

/** Routes of the web app offered by the debug overlay's spinner, in spinner order. */
object RegionCodes {
    val codes = arrayOf("/accounts", "/account-details", "/settings", "/login", "/register")
}
