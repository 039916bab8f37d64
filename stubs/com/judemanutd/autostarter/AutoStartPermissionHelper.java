/*
 * Stand-in for the judemanutd AutoStarter library, which no registry here serves. Some vendors'
 * systems keep apps from starting in the background unless the user allows it on a settings
 * screen of their own; such a screen exists only where its intent resolves on the device.
 */
package com.judemanutd.autostarter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AutoStartPermissionHelper {
    private static final String[][] SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
    };
    private static AutoStartPermissionHelper instance;

    public static synchronized AutoStartPermissionHelper getInstance() {
        if (instance == null) {
            instance = new AutoStartPermissionHelper();
        }
        return instance;
    }

    public boolean isAutoStartPermissionAvailable(Context context) {
        return findScreen(context) != null;
    }

    /**
     * Opens the vendor's auto-start screen; false when the device has none.
     */
    public boolean getAutoStartPermission(Context context) {
        Intent screen = findScreen(context);
        if (screen == null) {
            return false;
        }
        context.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    private Intent findScreen(Context context) {
        for (String[] screen : SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
