/*
 * Handles install-session status broadcasts and acts only on STATUS_PENDING_USER_ACTION. In that
 * case it relaunches the confirmation intent carried in the extras, but only when that intent
 * targets another package.
 */
package com.cyvaren.headend

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Recibe el resultado de una sesión de instalación. Si el sistema pide
 * confirmación del usuario, abre la pantalla de confirmación que trae
 * en "android.intent.extra.INTENT".
 */
class InstallResultReceiver : BroadcastReceiver() {

    /**
     * The suppression covers the pre-33 getParcelableExtra call.
     */
    @Suppress("DEPRECATION")
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status defaults to failure, so any broadcast without one is ignored.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return

        val confirm = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }

        confirm?.let {
            // The target package is taken from the explicit component first, then from the set
            // package, and last from whatever activity would resolve the intent.
            val destino = it.component?.packageName
                ?: it.`package`
                ?: it.resolveActivity(ctx.packageManager)?.packageName
            if (destino == null || destino == ctx.packageName) return
            // Clearing the grant flags means the launched screen gets no URI access through this
            // intent.
            it.removeFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )
            // NEW_TASK is required because a receiver's Context is not an activity.
            ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
