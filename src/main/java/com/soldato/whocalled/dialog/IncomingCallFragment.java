/*
 * Shows an explanation of a protection mode from inside a plain Dialog. When the dialog is
 * created, onCreate inflates the shared info layout, picks its texts by protectionType, and builds
 * and shows a separate AlertDialog that holds that view. The Got it button closes both that
 * AlertDialog and this Dialog. protectionType starts as ACTIVE and is read only in onCreate, so
 * any change to it has to happen before the dialog is first shown.
 */
package com.soldato.whocalled.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.soldato.whocalled.R;

public class IncomingCallFragment extends Dialog {
    /**
     * Kept for the AlertDialog builder and for loading the string resources.
     */
    Context context;
    String protectionType = "ACTIVE";
    public IncomingCallFragment(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_info, null);
        TextView tvInfo = dialogView.findViewById(R.id.tv_info);
        TextView tvAlertInfo = dialogView.findViewById(R.id.tv_alert_info);
        ConstraintLayout clAlertInfo = dialogView.findViewById(R.id.cl_alert_info);
        // Keys are matched exactly and case-sensitively. ACTIVE and PASSIVE fill both the main
        // text and the alert text. Every other known key sets only the main text and hides the
        // alert block. A key that matches none of them leaves the layout as it was inflated.
        if (protectionType.equals("ACTIVE")) {
            tvInfo.setText(context.getResources().getString(R.string.active_info));
            tvAlertInfo.setText(context.getResources().getString(R.string.active_alert_info));
        } else if (protectionType.equals("PASSIVE")) {
            tvInfo.setText(context.getResources().getString(R.string.passive_info));
            tvAlertInfo.setText(context.getResources().getString(R.string.passive_alert_info));
        } else if (protectionType.equals("NO")) {
            tvInfo.setText(context.getResources().getString(R.string.no_info));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_PROTECTION")) {
            tvInfo.setText(context.getResources().getString(R.string.protection_info));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_SPAM_COMMUNITY")) {
            tvInfo.setText(context.getResources().getString(R.string.info_block_spam_community));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_WAY")) {
            tvInfo.setText(context.getResources().getString(R.string.info_block_way));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_CONTACT")) {
            tvInfo.setText(context.getResources().getString(R.string.info_block_contact));
            clAlertInfo.setVisibility(View.GONE);
        } else if (protectionType.equals("INFO_BLOCK_CONTACT_GROUP")) {
            tvInfo.setText(context.getResources().getString(R.string.info_block_contact_group));
            clAlertInfo.setVisibility(View.GONE);

        }
        dialogBuilder.setView(dialogView);
        // The AlertDialog is a separate window from this Dialog, so both are dismissed here.
        // Otherwise this Dialog would stay open behind it.
        dialogBuilder.setPositiveButton("Got it", (dialog, whichButton) -> {
            dialog.dismiss();
            dismiss();
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.show();
    }

}
