package com.soldato.whocalled.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.soldato.whocalled.R;

/**
 * Explains that the app needs its permissions and opens the app's page in the system settings,
 * where they can be granted.
 */
public class OpenSettingDialog extends DialogFragment {
    public OpenSettingDialog() {
    }

    /**
     * The dialog uses the activity it is attached to, so that it can be rebuilt when that is
     * recreated.
     */
    public OpenSettingDialog(FragmentActivity activity) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.permissions_title)
                .setMessage(R.string.permissions_message)
                .setPositiveButton(R.string.open_settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
