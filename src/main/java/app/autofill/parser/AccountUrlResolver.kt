package app.autofill.parser

import android.app.assist.AssistStructure
import android.content.Context
import android.text.InputType

/**
 * Decides which site a form belongs to and which forms and fields the service handles.
 */
object AccountUrlResolver {

    /**
     * The domain the parser found in the structure's first web domain (already reduced to the
     * name under its public suffix), or "" when the form has none. A native app's package name
     * says nothing verifiable about a site, so such forms get no account of their own.
     */
    fun resolveDomain(context: Context, parser: StructureParser, structure: AssistStructure): String {
        return parser.domain ?: ""
    }

    /**
     * True for forms of this app itself, which are never filled.
     */
    fun isExcludedPackage(ownPackage: String, structure: AssistStructure): Boolean {
        return structure.activityComponent?.packageName == ownPackage
    }

    /**
     * True when the text contains one of the words.
     */
    fun containsExcludedWord(text: String?, words: List<String>): Boolean {
        return text != null && words.any { text.contains(it) }
    }

    /**
     * True for a password input: a text or number input of a password variation, or an HTML
     * input of type password.
     */
    fun isPasswordNode(node: AssistStructure.ViewNode): Boolean {
        val inputClass = node.inputType and InputType.TYPE_MASK_CLASS
        val variation = node.inputType and InputType.TYPE_MASK_VARIATION
        if (inputClass == InputType.TYPE_CLASS_TEXT && variation in listOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            )
        ) {
            return true
        }
        if (inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
            return true
        }
        return node.htmlInfo?.attributes?.any { it.first == "type" && it.second == "password" } == true
    }
}
