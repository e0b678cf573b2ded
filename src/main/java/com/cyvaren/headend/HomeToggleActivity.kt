package com.cyvaren.headend

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Habilita o vuelve al estado por defecto del componente HomeActivity (el
 * launcher) según el extra booleano `on`. Sin ese extra no hace nada.
 */
class HomeToggleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed admin removal is swallowed, so it never skips finish().
        if (intent.hasExtra("on")) {
            val encender = intent.getBooleanExtra("on", false)
            // Off restores the manifest default rather than forcing disabled; DONT_KILL_APP keeps
            // this process alive.
            packageManager.setComponentEnabledSetting(
                ComponentName(this, HomeActivity::class.java),
                if (encender) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                              else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP,
            )
            // Al apagar el launcher también se quita el administrador del dispositivo.
            if (!encender) runCatching {
                (getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                    .removeActiveAdmin(ComponentName(this, AdminReceiver::class.java))
            }
        }
        finish()  // nunca dejar esta Activity visible
    }
}
