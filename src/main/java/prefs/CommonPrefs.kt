package prefs

/** The preferences of one library, registered in [PrefsRegistry] under [name] ("common" here). */
class CommonPrefs(val name: String)
