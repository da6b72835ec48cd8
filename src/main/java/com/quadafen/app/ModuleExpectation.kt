/*
 * Pairs a module id with a version string, compared by value.
 */
package com.quadafen.app

data class ModuleExpectation(val id: String, val version: String)
