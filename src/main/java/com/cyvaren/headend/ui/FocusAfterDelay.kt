package com.cyvaren.headend.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Pide el foco tras una breve espera, ignorando cualquier fallo.
internal suspend fun focusAfterDelay(
    requester: FocusRequester,
) {
    delay(30)
    // A requester that is not yet attached throws on requestFocus; the failure is swallowed.
    runCatching {
        requester.requestFocus()
    }
}
