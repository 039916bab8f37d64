/*
 * Stand-in for the nabinbhandari Android-Permissions library's callback, which no registry here
 * serves: Permissions.check reports the outcome through it.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
