/*
 * Declares the contract for adapters that answer named commands through a callback id.
 */
package adapter

interface CommandAdapter {

    suspend fun handleCommands(command:String, callbackId:String, args: String?)

    fun supportedCommands() : ArrayList<String>
}
