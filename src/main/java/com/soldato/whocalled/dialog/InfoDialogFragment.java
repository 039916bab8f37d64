/*
 * Shows a cancelable AlertDialog that explains one protection mode or blocking option, chosen by a
 * key string. The one-argument constructor stores the key in the fragment arguments, and
 * onCreateDialog reads it back from there, so the right text still appears after the fragment
 * manager rebuilds the fragment. onCreateDialog inflates the shared info layout, fills its texts
 * for the key, and returns the dialog with a single Got it button that dismisses it.
 */
package com.soldato.whocalled.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.soldato.whocalled.R;

public class InfoDialogFragment extends DialogFragment {
    /**
     * Reset from the arguments in onCreateDialog. After the fragment is recreated, only the
     * arguments carry the key.
     */
    String protectionType;

    /**
     * For the fragment manager, which rebuilds the dialog after recreation from its arguments.
     */
    public InfoDialogFragment() {
    }

    /**
     * protectionType must be non-null, since equals is called on it. Matching is exact and
     * case-sensitive. It is kept in the arguments too.
     */
    public InfoDialogFragment(String protectionType) {
        this.protectionType = protectionType;
        Bundle arguments = new Bundle();
        arguments.putString("protectionType", protectionType);
        setArguments(arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // getActivity is used without a check here and below, so the fragment must be attached
        // when the dialog is built.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null);
        TextView tvInfo = dialogView.findViewById(R.id.tv_info);
        TextView tvAlertInfo = dialogView.findViewById(R.id.tv_alert_info);
        ConstraintLayout clAlertInfo = dialogView.findViewById(R.id.cl_alert_info);
        // requireArguments throws IllegalStateException if no arguments were ever set, as happens
        // when the no-argument constructor is called directly.
        protectionType = requireArguments().getString("protectionType");

        // ACTIVE and PASSIVE set both texts. The other six keys set only the main text and hide
        // the alert block with GONE, so it takes up no space. An unknown key leaves the inflated
        // defaults in place.
        if (protectionType.equals("ACTIVE")) {
            tvInfo.setText(getResources().getString(R.string.active_info));
            tvAlertInfo.setText(getResources().getString(R.string.active_alert_info));
        } else if (protectionType.equals("PASSIVE")) {
            tvInfo.setText(getResources().getString(R.string.passive_info));
            tvAlertInfo.setText(getResources().getString(R.string.passive_alert_info));
        } else if (protectionType.equals("NO")) {
            tvInfo.setText(getResources().getString(R.string.no_info));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_PROTECTION")) {
            tvInfo.setText(getResources().getString(R.string.protection_info));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_SPAM_COMMUNITY")) {
            tvInfo.setText(getResources().getString(R.string.info_block_spam_community));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_WAY")) {
            tvInfo.setText(getResources().getString(R.string.info_block_way));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_CONTACT")) {
            tvInfo.setText(getResources().getString(R.string.info_block_contact));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_CONTACT_GROUP")) {
            tvInfo.setText(getResources().getString(R.string.info_block_contact_group));
            clAlertInfo.setVisibility(View.GONE);
        }
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton("Got it", (dialog, whichButton) -> dialog.dismiss());
        dialogBuilder.setCancelable(true);
        // The dialog is created rather than shown, because DialogFragment shows the returned
        // dialog itself and dismisses it together with the fragment.
        return dialogBuilder.create();
    }

}
