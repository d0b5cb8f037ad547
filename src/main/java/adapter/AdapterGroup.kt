/*
 * Holds a mutable adapter list and an optional two-string command callback.
 */
package adapter

internal class AdapterGroup {
    var commandCallback: ((String, String) -> Unit)? = null
    val adapters = ArrayList<Adapter>()

}
