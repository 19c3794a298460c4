package com.mibevo.lmi.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Collects this flow in [scope], passing each value to [block] and ignoring errors of the flow.
 */
internal fun <T> Flow<T>.collectInScope(scope: CoroutineScope, block: (T) -> Unit) {
    // catch only covers upstream errors; an exception thrown by block still fails the coroutine.
    scope.launch { this@collectInScope.catch { }.collect { block(it) } }
}
