// Stand-in for the host program's application classes: only what the handler calls.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application

val Dispatchers.EDT: CoroutineContext
    get() = Dispatchers.Swing

class ModalityState {
    companion object {
        fun any(): ModalityState = ModalityState()
    }
}

/**
 * Empty here, unlike the platform's, which carries the modality.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
