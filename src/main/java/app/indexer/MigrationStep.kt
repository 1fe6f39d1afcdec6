package app.indexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode

/**
 * The call-graph delta of an incremental write: drop the nodes of [paths], add [nodes], drop the
 * edges leaving [callers], add [calls].
 */
data class MigrationStep(
    val paths: Set<String>,
    val nodes: List<FlowNode>,
    val calls: List<FlowEdge>,
    val callers: Set<String>,
)
