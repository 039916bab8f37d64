/*
 * Stand-in for the nabinbhandari Android-Permissions library (Permissions.check), which no
 * registry here serves. It asks for the permissions that are missing, first showing the rationale
 * when the system says so, and reports the outcome to the handler; a permission denied for good
 * offers the app's settings screen.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class Permissions {

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        // Any other context gets onDenied at once and nothing is asked; the library starts its own
        // activity to ask, so it works from any context.
        if (!(context instanceof FragmentActivity)) {
            handler.onDenied(context, missing);
            return;
        }
        FragmentActivity activity = (FragmentActivity) context;
        Options shown = options == null ? new Options() : options;
        boolean explain = false;
        for (String permission : missing) {
            explain |= activity.shouldShowRequestPermissionRationale(permission);
        }
        if (explain && rationale != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(shown.rationaleDialogTitle)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (d, w) -> request(activity, missing, shown, handler))
                    .setNegativeButton(android.R.string.cancel, (d, w) -> handler.onDenied(activity, missing))
                    .show();
        } else {
            request(activity, missing, shown, handler);
        }
    }

    private static void request(FragmentActivity activity, ArrayList<String> missing, Options options,
                                PermissionHandler handler) {
        RequestFragment fragment = new RequestFragment();
        fragment.handler = handler;
        fragment.options = options;
        fragment.permissions = missing.toArray(new String[0]);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "permissions").commitNow();
        fragment.requestPermissions(fragment.permissions, 1);
    }

    public static class Options {
        String rationaleDialogTitle = "Permissions Required";
        String settingsDialogTitle = "Permissions Required";

        public Options setRationaleDialogTitle(String title) {
            rationaleDialogTitle = title;
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            settingsDialogTitle = title;
            return this;
        }
    }

    /**
     * Asks the system for the permissions and hands the answer to the handler.
     */
    public static class RequestFragment extends Fragment {
        PermissionHandler handler;
        Options options;
        String[] permissions;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] requested,
                                               @NonNull int[] grantResults) {
            FragmentActivity activity = requireActivity();
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (handler == null) {
                return;
            }
            ArrayList<String> denied = new ArrayList<>();
            boolean deniedForGood = false;
            for (int i = 0; i < requested.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(requested[i]);
                    deniedForGood |= !activity.shouldShowRequestPermissionRationale(requested[i]);
                }
            }
            if (denied.isEmpty()) {
                handler.onGranted();
                return;
            }
            if (deniedForGood) {
                new AlertDialog.Builder(activity)
                        .setTitle(options.settingsDialogTitle)
                        .setMessage("Some permissions were denied. Grant them in the app's settings.")
                        .setPositiveButton("Settings", (d, w) -> activity.startActivity(
                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null))))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            handler.onDenied(activity, denied);
        }
    }
}
