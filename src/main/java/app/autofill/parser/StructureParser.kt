/*
 * Walks an autofill AssistStructure to find the view nodes that hold a username, password, email
 * or name, and records the page's registrable web domain. buildHintMap visits each window's root
 * and calls collectHintNodes, which recurses depth-first. For each node, collectHintNodes records
 * EditText or HTML input nodes in inputNodes, infers a hint and stores the first matching node per
 * hint in a shared map. Hints come from the node's autofill hints, then its hint text, resource
 * id, EditText text and HTML attributes, mostly mapped through inferHintType. When the walk yields
 * no hints or only one, buildHintMap falls back to inputNodes, relying on the order they were
 * recorded.
 */
package app.autofill.parser

import android.app.assist.AssistStructure
import android.text.TextUtils
import android.util.Log
import androidx.collection.ArrayMap
import com.google.common.base.Strings
import com.google.common.net.InternetDomainName
import java.util.Locale

/**
 * The fields are filled during the walk and read afterwards; domain is taken from the first node
 * that has a non-empty web domain.
 */
class StructureParser(var structure: AssistStructure) {
    /**
     * If AccountUrlResolver.containsExcludedWord matches one of these against a node's lowercased
     * hint or resource id entry, the node is kept out of the hint map.
     */
    var excludedHints = listOf("search", "restaurant name", "odkia\u013e", "ssid", "type a name or group")
    /**
     * Holds EditText and HTML input nodes in depth-first pre-order, which the buildHintMap
     * fallbacks use to pair a username with the password after it.
     */
    val inputNodes = ArrayList<AssistStructure.ViewNode>()
    var domain: String? = null

    /**
     * Infers a hint for this node, adds it to map if still free, then recurses into every child in
     * index order. It dereferences node with !!, so a null node throws.
     */
    fun collectHintNodes(map: MutableMap<String, AssistStructure.ViewNode>, node: AssistStructure.ViewNode?) {
        var inferredHint: String?
        val viewNode = node
        val autofillHint = viewNode!!.autofillHints
        val className = viewNode.className
        if (className != null && className.toString().contains("EditText")) {
            inputNodes.add(viewNode)
        } else {
            val tag = viewNode.htmlInfo
            if (tag != null) {
                if (tag.tag == "input") {
                    inputNodes.add(viewNode)
                }
            }
        }
        var webDomain: String?
        inferredHint = if (autofillHint != null && autofillHint.isNotEmpty()) {
            // Only the first autofill hint counts: "username" and "password" are kept as given,
            // and any other value goes through inferHintType before the view itself is examined.
            val autoFillHint = autofillHint[0]?.lowercase(Locale.ROOT)
            if (arrayOf("username", "password").indexOf(autoFillHint) >= 0) {
                autoFillHint
            } else {
                inferredHint = inferHintType(autoFillHint)
                if (inferredHint != null) {
                    inferredHint
                } else {
                    inferHintFromView(viewNode)
                }
            }
        } else {
            inferHintFromView(viewNode)
        }
        // Once domain is set, later nodes never change it.
        if (domain == null) {
            webDomain = viewNode.webDomain
            if (webDomain != null) {
                if (webDomain.length > 0) {
                    // Reduce the web domain to the part directly below its public suffix
                    try {
                        var valid = false
                        try {
                            // This parse only checks validity; the domain is parsed again below
                            // when it passes.
                            InternetDomainName.from(webDomain)
                            valid = true
                        } catch (e: IllegalArgumentException) {
                        }
                        if (valid) {
                            var suffix = InternetDomainName.from(webDomain)
                            // Index of the first public-suffix label: labels before it, 0 when there is none.
                            val suffixIndex = suffix.parts().size - (suffix.publicSuffix()?.parts()?.size ?: suffix.parts().size)
                            // For "login.example.co.uk" there are 4 labels and a 2-label suffix,
                            // so the index is 2 and topPrivateDomain gives "example.co.uk". For
                            // "example.com" it is 2 - 1 = 1, and the name is kept as is.
                            if (suffixIndex != 1) {
                                if (suffixIndex <= 0) {
                                    // The exception is caught just below, so a name with no public
                                    // suffix, or one that is itself a suffix, keeps its unreduced
                                    // form.
                                    throw IllegalStateException(Strings.lenientFormat("Not under a public suffix: %s", suffix))
                                }
                                suffix = suffix.topPrivateDomain()
                            }
                            webDomain = suffix.toString()
                        }
                    } catch (e: Exception) {
                    }
                    // Any web domain that fails parsing or reduction is stored as reported.
                    domain = webDomain
                }
            }
        }
        // Only focusable or HTML nodes can claim a hint.
        if (inferredHint != null && (viewNode.isFocusable || viewNode.htmlInfo != null)) {
            val autofillId = viewNode.autofillId
            // Because the walk is pre-order, the first qualifying node per hint wins and later
            // nodes are only logged.
            if (!map.containsKey(inferredHint)) {
                val hint = viewNode.hint
                val excludedViews = AccountUrlResolver.containsExcludedWord(hint?.lowercase(Locale.ROOT), excludedHints)
                val containExcludedWords = AccountUrlResolver.containsExcludedWord(viewNode.idEntry?.lowercase(Locale.ROOT), excludedHints)
                if (!containExcludedWords && !excludedViews) {
                    Log.v("ContentValues", "Setting hint '" + inferredHint + "' on " + autofillId)
                    map[inferredHint!!] = viewNode
                }
            } else {
                Log.v("ContentValues", "Ignoring hint '" + inferredHint + "' on " + autofillId + " because it was already set")
            }
        }
        var i = 0
        while (i < viewNode.childCount) {
            collectHintNodes(map, viewNode.getChildAt(i))
            i++
        }
    }

    /**
     * Fills the map from every window, then applies fallbacks that depend on inputNodes having
     * been filled by that walk.
     */
    fun buildHintMap(): Map<String, AssistStructure.ViewNode> {
        var usernameEditText: AssistStructure.ViewNode
        val map = ArrayMap<String, AssistStructure.ViewNode>()
        var i = 0
        while (i < structure.windowNodeCount) {
            val windowNode = structure.getWindowNodeAt(i)
            val rootViewNode = windowNode.rootViewNode
            collectHintNodes(map, rootViewNode)
            i++
        }
        if (map.isEmpty()) {
            // 225 = TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD
            val passwordEditText = inputNodes.firstOrNull {
                it.inputType == 225
            }
            if (passwordEditText != null) {
                val index = inputNodes.indexOf(passwordEditText)
                // A password input at index 0 has no previous input, so the map stays empty. For
                // [A, B] with B at 225, A becomes username unless it is a 17 input.
                if (index > 0) {
                    usernameEditText = inputNodes[index - 1]
                    // 17 = TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI
                    if (usernameEditText.inputType != 17) {
                        map["username"] = usernameEditText
                        map["password"] = passwordEditText
                    }
                }
            }
            return map
        }
        if (map.size == 1) {
            // With one hint found, the first input node that AccountUrlResolver.isPasswordNode
            // accepts is stored as "password", replacing any existing password entry.
            val passwordEditText = inputNodes.firstOrNull {
                AccountUrlResolver.isPasswordNode(it)
            }
            if (passwordEditText != null) {
                map["password"] = passwordEditText
            }
            return map
        }
        return map
    }

    /**
     * Tries sources in order: hint text, resource id entry, EditText text, then HTML input
     * attributes. It returns at the first one that yields a hint.
     */
    private fun inferHintFromView(viewNode: AssistStructure.ViewNode?): String? {
        var inferredHint: String?
        val hint2 = viewNode!!.hint
        inferredHint = inferHintType(hint2)
        // For nodes whose idPackage equals the package in this check, results from the hint text,
        // resource id and text are ignored and the next source is tried.
        if (inferredHint != null && viewNode.idPackage != "com.google.android.apps.authenticator2") {
            Log.d("ContentValues", "Found hint using view hint($hint2): $inferredHint")
            return inferredHint
        } else {
            if (!TextUtils.isEmpty(hint2)) {
                Log.v("ContentValues", "No hint using view hint: $hint2")
            }
            val resourceId = viewNode.idEntry
            inferredHint = inferHintType(resourceId)
            if (inferredHint != null && viewNode.idPackage != "com.google.android.apps.authenticator2") {
                Log.d("ContentValues", "Found hint using resourceId($resourceId): $inferredHint")
                return inferredHint
            } else {
                if (!TextUtils.isEmpty(resourceId)) {
                    Log.v("ContentValues", "No hint using resourceId: $resourceId")
                }
                val className = viewNode.className
                val text = viewNode.text
                // Typed text is consulted only for EditText classes and only when it is non-empty.
                if (className != null && className.toString().contains("EditText")) {
                    if (!text.isNullOrEmpty()) {
                        inferredHint = inferHintType(text.toString())
                        if (inferredHint != null && viewNode.idPackage != "com.google.android.apps.authenticator2") {
                            Log.d("ContentValues", "Found hint using text($text): $inferredHint")
                            return inferredHint
                        }
                        Log.v("ContentValues", "No hint using text: $text and class $className")
                    }
                }
                val htmlInfo = viewNode.htmlInfo
                if (htmlInfo != null) {
                    val attributes = htmlInfo.attributes
                    if (attributes != null) {
                        val htmlTag = htmlInfo.tag
                        // Attribute scanning applies only to HTML input tags that report
                        // attributes; other nodes end with null.
                        if (TextUtils.equals(htmlTag, "input")) {
                            val interestingAttrs = listOf("aria-label", "id", "name", "class", "label", "placeholder", "ng-model")
                            val passwordHintAttrs = listOf("id", "name", "class", "label", "placeholder")
                            var passwordHint = false
                            var inputInferredHint: String?
                            for (pair in attributes) {
                                val key = pair.first
                                val value = pair.second
                                // An explicit autocomplete "current-password" or type "password"
                                // ends the scan at once as a password field.
                                if (key != null &&
                                    ((key == "autocomplete" && TextUtils.equals(
                                        value,
                                        "current-password"
                                    )) ||
                                            (key == "type" && TextUtils.equals(value, "password")))
                                ) {
                                    passwordHint = true
                                    break
                                }
                                if (key in passwordHintAttrs) {
                                    val pattern = FieldPatterns.passwordPattern
                                    // passwordHint is overwritten for each listed key, but the
                                    // loop breaks on the first match, so it ends true only if some
                                    // value matched.
                                    passwordHint = pattern.matcher(value).find()
                                    if (passwordHint) break
                                }
                            }
                            // Password wins over username: the username scan runs only when no
                            // attribute marked the field as a password.
                            if (passwordHint) {
                                return "password"
                            } else {
                                var usernameHint = false
                                // Only the first attribute whose key is in
                                // interestingAttrs decides the username check.
                                for (pair in attributes) {
                                    val key = pair.first
                                    if (key != null && key in interestingAttrs) {
                                        inputInferredHint = pair.second
                                        val pattern = FieldPatterns.usernamePattern
                                        usernameHint = pattern.matcher(inputInferredHint).find()
                                        break
                                    }
                                }
                                if (usernameHint) {
                                    return "username"
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Maps a free-form string to a hint by substring tests on its lowercase form, in a fixed
     * priority order.
     */
    fun inferHintType(input: String?): String? {
        if (input == null) {
            return null
        } else {
            val lowercased = input.lowercase(Locale.ROOT)
            // The order decides overlaps. "password_label" gives null, "email_id" gives username
            // because "id" is checked before "email", "user_email" gives emailAddress, and
            // "first_name" gives personName.
            if (lowercased.contains("label") || lowercased.contains("container")) {
                /* skip label/container */
                return null
            } else if (lowercased.contains("password")) {
                return "password"
            } else if (lowercased.contains("username") || lowercased.contains("login") || lowercased.contains("id")) {
                return "username"
            } else if (lowercased.contains("email") && !lowercased.contains("compose", true)) {
                return "emailAddress"
            } else if (lowercased.contains("name")) {
                return "personName"
            } else {
                return null
            }
        }
    }
}
