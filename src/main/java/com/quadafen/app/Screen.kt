/*
 * Closed set of navigation destinations: data objects stand for screens that take no parameters,
 * while data classes carry what a screen needs, such as quiz tasks, per-op time limits or a
 * finished round.
 */
package com.quadafen.app

sealed interface Screen {
    data object Setup : Screen
    data object Modules : Screen
    data object Profiles : Screen
    data class EditProfile(val existing: Profile?) : Screen
    data object History : Screen
    data class WebModule(val module: ModuleInfo, val contentId: String = "content.math.arithmetic") : Screen
    data object Backup : Screen
    data class Quiz(val tasks: List<Task>, val configLabel: String, val helpOps: Set<Op>, val timeLimits: Map<Op, Int>) : Screen
    data class Result(val round: RoundRecord) : Screen
}
