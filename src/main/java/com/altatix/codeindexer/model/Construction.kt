package com.altatix.codeindexer.model

// A construction site: a function whose code constructs an instance of a type.
data class Construction(
    val name: String, // the constructed type's simple name
    val family: String,
    val callerId: String, // the function doing the constructing
    val line: Int,
)
