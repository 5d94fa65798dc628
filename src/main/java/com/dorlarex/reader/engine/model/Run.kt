/*
 * A styled stretch of paragraph text; an empty run can carry just an anchor id.
 */
package com.dorlarex.reader.engine.model

class Run(
    val text: String,
    val style: RunStyle = RunStyle.PLAIN,
    val link: Target? = null,
    val id: String? = null,  // anchor id
)
