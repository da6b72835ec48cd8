/*
 * A function object that stores its module as the current selection each time it is invoked.
 */
package com.quadafen.app

import androidx.compose.runtime.MutableState

internal class ModuleSelectAction(
    private val shell: ModuleInfo,
    private val selected: MutableState<ModuleInfo?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = shell
    }
}
