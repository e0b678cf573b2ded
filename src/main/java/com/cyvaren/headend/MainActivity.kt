package com.cyvaren.headend

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Pantalla principal de la app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Main() }
    }

    /** Al recibir un nuevo intent sin destruirse, la activity se recrea. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // recreate() reruns onCreate and Main() from scratch; the new intent is not stored with
        // setIntent.
        recreate()
    }
}
