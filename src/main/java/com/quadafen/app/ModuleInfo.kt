/*
 * Describes a module's identity, display text, icon, kind, base path and installed state.
 */
package com.quadafen.app

data class ModuleInfo(val id: String, val version: String, val title: String, val description: String, val icon: String, val kind: String, val basePath: String, val installed: Boolean)
