// Stand-in for the outside module com.altatix.client.response: the plain data classes the index hands out.
package com.altatix.client.response

data class IndexStats(
    val files: Int,
    val symbols: Int,
    val chunks: Int,
    val links: Int,
    val persisted: Int,
    val cached: Int,
    val chunkOrphans: Int,
    val skipped: Int,
    val elapsedMs: Long,
    val freedBytes: Long,
)

data class FlowEdge(
    val id: String,
    val fromId: String,
    val toId: String,
    val type: String,
    val label: String,
    val confidence: String,
    val line: Int,
)

data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val language: String,
    val filePath: String,
    val startLine: Int,
    val endLine: Int,
    val detail: String = "",
)

data class TypeLink(
    val fromFilePath: String,
    val line: Int,
    val name: String,
    val kind: String,
    val toFilePath: String,
    val toId: String?,
    val confidence: String,
)

data class Parameter(val name: String = "", val type: String? = null)
