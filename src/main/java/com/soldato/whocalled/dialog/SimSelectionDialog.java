/*
 * Lets the user pick one of two SIM rows in a cancelable dialog. onCreateDialog inflates the
 * two-row layout and labels the rows with carrier names when phone-state permission is granted.
 * Each row calls onSim1 or onSim2 on the listener passed to the constructor and then dismisses the
 * dialog. The caller reacts to the choice through that listener.
 */
package com.soldato.whocalled.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.soldato.whocalled.R;

import java.util.List;

public class SimSelectionDialog extends DialogFragment {
    OverlayChangeListener overlayChangeListener;
    Context context;

    /**
     * For the fragment manager, which rebuilds the dialog after recreation. Such a dialog has no
     * listener, so a choice there only closes it.
     */
    public SimSelectionDialog() {
    }

    public SimSelectionDialog(Context context, OverlayChangeListener overlayChangeListener) {
        this.overlayChangeListener = overlayChangeListener;
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_select_sim, null);
        LinearLayout laySim1 = dialogView.findViewById(R.id.laySim1);
        LinearLayout laySim2 = dialogView.findViewById(R.id.laySim2);
        TextView tvOperator1 = dialogView.findViewById(R.id.tvSim1Operator);
        TextView tvOperator2 = dialogView.findViewById(R.id.tvSim2Operator);
        SubscriptionManager subscriptionManager = SubscriptionManager.from(requireActivity());
        // Reading active subscriptions needs READ_PHONE_STATE. Without it the rows show only
        // their SIM icons.
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            // Row 1 shows the first active subscription in list order and row 2 the second. The
            // list order, not a slot index, decides which carrier labels which row.
            tvOperator1.setText(subscriptionInfoList.get(0).getCarrierName());
            tvOperator2.setText(subscriptionInfoList.get(1).getCarrierName());
        }
        laySim1.setOnClickListener(view -> {
                // The listener runs before dismiss, so it is called while the fragment is still
                // attached.
                if (overlayChangeListener != null)
                    overlayChangeListener.onSim1();
                dismiss();
        });
        laySim2.setOnClickListener(view -> {
            if (overlayChangeListener != null)
                overlayChangeListener.onSim2();
            dismiss();
        });
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        return dialogBuilder.create();
    }

    /**
     * Callback for the tapped row: onSim1 for the first row and onSim2 for the second. Exactly one
     * is called per tap, and none is called when the dialog is cancelled.
     */
    public interface OverlayChangeListener {
        public void onSim1();
        public void onSim2();

    }

}
