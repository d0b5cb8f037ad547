/*
 * Groups standalone helpers: serialization-descriptor conversions, KClass and KType reflection
 * helpers, and coroutine wrappers, including a Java-callable launch overload that reads a default
 * mask. It also holds string interleaving, a MotionEvent source-bit test and constant attribute
 * arrays. No helper calls another, except that javaObjectType reads javaClass and the Java
 * overload delegates to the extension launchCoroutine. The only mutable state is the cache field.
 */
package app.util

import android.view.MotionEvent
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.descriptors.SerialDescriptor
import java.util.HashSet

object CoroutineHelpers {
    /**
     * Builds a HashSet of the element names; elementsCount also gives the initial capacity.
     */
    fun SerialDescriptor.toSet() =
        HashSet<Any?>(elementsCount).also { set ->
            repeat(elementsCount) { set += getElementName(it) }
        }

    /**
     * This single zero-length array is returned by toArrayOrEmpty for null or empty input, so
     * callers share one instance instead of allocating new empty arrays.
     */
    val EMPTY_DESCRIPTORS = arrayOf<SerialDescriptor>()

    /**
     * Both null and an empty list give the shared zero-length EMPTY_DESCRIPTORS array.
     */
    fun List<SerialDescriptor>?.toArrayOrEmpty() =
        this?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: EMPTY_DESCRIPTORS

    /**
     * Throws ClassCastException if the KClass is not a ClassBasedDeclarationContainer. The result
     * can be a primitive class, which javaObjectType then boxes.
     */
    val KClass<*>.javaClass: Class<*>
        get() = (this as ClassBasedDeclarationContainer).jClass

    /**
     * Primitive classes map to their wrappers, for example int to java.lang.Integer, and void maps
     * to Void::class.java. Non-primitive classes are returned unchanged.
     */
    fun KClass<*>.javaObjectType(): Class<*> {
        var clazz = javaClass
        if (clazz.isPrimitive) {
            // The branches match all nine primitive names, so any name that is not matched leaves
            // clazz as it is.
            when (clazz.name) {
                "double" -> clazz = Double::class.javaObjectType
                "int" -> clazz = Int::class.javaObjectType
                "byte" -> clazz = Byte::class.javaObjectType
                "char" -> clazz = Char::class.javaObjectType
                "long" -> clazz = Long::class.javaObjectType
                "void" -> clazz = Void::class.java
                "boolean" -> clazz = Boolean::class.javaObjectType
                "float" -> clazz = Float::class.javaObjectType
                "short" -> clazz = Short::class.javaObjectType
            }

        }
        return clazz
    }

    /**
     * For List<String> the result is List::class. A classifier that is not a KClass, such as a
     * type parameter, fails the check with IllegalStateException.
     */
    val KType.asKClass: KClass<*> get() {
        val c = classifier
        check(c is KClass<*>) { "Only KClass supported as classifier, got $c" }
        return c
    }

    fun CoroutineScope.launchCoroutine(
        context: CoroutineContext = kotlin.coroutines.EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ) = launch(context = context, start = start, block = block)

    /**
     * The Java form of [launchCoroutine]: `mask` marks the defaulted arguments as Kotlin's
     * `$default` bridge does (bit 1: the context), so `launchCoroutine(scope, null, block, 3)`
     * launches [block] in [scope] with the default context and start.
     */
    @JvmStatic
    fun launchCoroutine(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend CoroutineScope.() -> Unit,
        mask: Int
    ): Job = scope.launchCoroutine(
        context = if (context == null || mask and 1 != 0) EmptyCoroutineContext else context,
        block = block
    )

    /**
     * Alternates characters, starting with one. The first string must be equal in length to the
     * second or exactly one character longer. For example, "ace" and "bd" give "abcde", while "ab"
     * and "abc" give -1, which fails the require.
     */
    fun interleave(one: String, two: String): String {
        require(one.length - two.length in 0..1) { "Invalid input received" }
        return StringBuilder(one.length + two.length).apply {
            for (i in one.indices) {
                append(one[i])
                // This guard only matters when one is longer: its last character has no partner in
                // two.
                if (two.length > i)
                    append(two[i])
            }
        }.toString()
    }

    /**
     * Blocks the calling thread until exe finishes, then returns its possibly null result.
     */
    fun <T : Any> runBlocking(exe: suspend CoroutineScope.() -> T?): T? {
        return kotlinx.coroutines.runBlocking { exe() }
    }

    var cache: Cache? = null


    /**
     * Suspends the caller, runs block in the given context, and resumes with block's result.
     */
    suspend fun <T> executeWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
        return withContext(context, block)
    }

    fun hasSource(event: MotionEvent, source: Int): Boolean {
        // Returns true only when every bit of source is also set in event.source. A source of 0
        // therefore always matches.
        return (event.source and source) == source
    }

    val themeAttrs = intArrayOf(2130969158, 2130969574)

    val layoutAttrs = intArrayOf(
        android.R.attr.layout_gravity,
        2130969169,
        2130969170,
        2130969171,
        2130969220,
        2130969230,
        2130969231
    )

}
