package com.cyvaren.headend.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * Filtro de OK/Enter para el menu de la app: consume esas teclas hasta que llega
 * una pulsacion nueva (DOWN sin repeticion), que arma el menu; desde entonces las
 * deja pasar. Las demas teclas pasan siempre.
 */
internal class HomeAppMenuKeyHandler(
    private val armed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val ke = event.nativeKeyEvent
        if (ke.keyCode != AndroidKeyEvent.KEYCODE_ENTER && ke.keyCode != AndroidKeyEvent.KEYCODE_DPAD_CENTER) return false
        // Solo una pulsacion nueva arma el menu; las repeticiones no.
        if (ke.action == AndroidKeyEvent.ACTION_DOWN && ke.repeatCount == 0) armed.value = true
        // Consumed while not armed. Once armed it stays true here; only the owner of the state can
        // reset it.
        return !armed.value
    }
}
