/*
 * Device admin receiver that overrides nothing, keeping every default DeviceAdminReceiver
 * callback.
 */
package com.cyvaren.headend

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
