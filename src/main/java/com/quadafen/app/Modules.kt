/*
 * Rejects module paths that are blank, longer than 240 characters, or absolute, that hold
 * backslashes, or that have empty, "." or ".." segments.
 */
package com.quadafen.app

fun requireSafeModulePath(path: String) {
    require(path.isNotBlank() && path.length <= 240)
    require(!path.startsWith('/') && !path.startsWith('\\') && !path.contains('\\'))
    path
        .split('/')
        .forEach { segment ->
            require(segment.isNotBlank() && segment != "." && segment != "..")
        }
}
