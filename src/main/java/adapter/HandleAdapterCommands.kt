/*
 * Bundles one command for an adapter; invoking it forwards name, id and data to handleCommands.
 */
package adapter

internal class HandleAdapterCommands(private val adapter: Adapter, private val name: String, private val id: String, private val data: String) {
    suspend operator fun invoke() {
        adapter.handleCommands(name, id, data)
    }
}
