package com.galtedex;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component whose force-lock policy lets MainActivity lock the screen when the
 * countdown ends.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
