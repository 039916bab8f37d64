/*
 * Offers to share an invite through a fixed set of messaging and social apps. onCreateView
 * inflates the invite layout and wires each icon to shareApp with a package name and a toast
 * message. The SMS icon first resolves the device's default SMS package through
 * getDefaultSmsAppPackageName. shareApp uses isAppExist to check that the package is installed,
 * then sends a plain-text invite limited to that package through a chooser; if the package is
 * absent, it shows the toast instead.
 */
package com.soldato.whocalled.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.soldato.whocalled.R;

import java.util.List;

public class InviteDialogFragment extends DialogFragment {

    /**
     * These are the target packages for the share buttons. PKG_SMS also serves as the fallback
     * when no default SMS app is found.
     */
    public static final String PKG_MESSANGER = "com.facebook.orca";
    public static final String PKG_FB = "com.facebook.katana";
    public static final String PKG_WHATSAPP = "com.whatsapp";
    public static final String PKG_GP = "com.google.android.apps.plus";
    public static final String PKG_TWITTER = "com.twitter.android";
    public static final String PKG_SMS = "com.google.android.apps.messaging";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_invite, container, false);

        rootView.findViewById(R.id.ivFB).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareApp(PKG_FB, "Please install Facebook app");

            }
        });
        rootView.findViewById(R.id.ivTwitter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareApp(PKG_TWITTER, "Please install Twitter app");
            }
        });
        rootView.findViewById(R.id.ivWhatsApp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareApp(PKG_WHATSAPP, "Please install WhatsApp app");
            }
        });
        rootView.findViewById(R.id.ivGooglePlus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareApp(PKG_GP, "Please install Google Plus app");
            }
        });
        rootView.findViewById(R.id.ivMessanger).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareApp(PKG_MESSANGER, "Please install Messanger app");
            }
        });

        rootView.findViewById(R.id.ivSms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The package is resolved on every click, so a change of default SMS app takes
                // effect without recreating the view.
                String defaultAppPkgName = getDefaultSmsAppPackageName(getActivity());
                shareApp(defaultAppPkgName, "Please install SMS app");
            }
        });

        return rootView;
    }

    /**
     * The send is limited to pkgName. When isAppExist reports the package missing, failureMessage
     * is shown as a short toast and no intent is started.
     */
    private void shareApp(String pkgName, String failureMessage)
    {
        if (isAppExist(pkgName)) {
            // share the invite text through the chosen app
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setPackage(pkgName);
            // The subject and title extras carry the app name, and the body text adds a download
            // prompt to it.
            String msg = "Get " + getResources().getString(R.string.app_name) + ". Download it here - https://www.app-download.example/en/download";
            mailIntent.setType("text/plain");
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            mailIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
            mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(mailIntent, "Invite your friends"));
        } else
        {
            Toast.makeText(getActivity(), failureMessage, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Any exception from getPackageInfo, such as NameNotFoundException for an app that is not
     * installed, is caught and reported as false. The returned info itself is never used.
     */
    private boolean isAppExist(String pkgName)
    {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            return true;

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Always returns a non-empty package name. It uses the platform default where there is one,
     * otherwise a resolved handler, and PKG_SMS as a last resort.
     */
    public String getDefaultSmsAppPackageName(Context context)
    {
        String packageName = "";

        // Get default sms app
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            packageName = Telephony.Sms.getDefaultSmsPackage(context);
        }
        else
        {
            // On older releases, the first activity that handles the legacy mms-sms view type is
            // taken. When several apps match, the list order decides which one wins.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setType("vnd.android-dir/mms-sms");
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfos != null && !resolveInfos.isEmpty())
            {
                packageName = resolveInfos.get(0).activityInfo.packageName;
            }
        }

        // isEmpty treats null and "" alike. For example, a null default package becomes PKG_SMS,
        // which shareApp then checks like any other package.
        if(TextUtils.isEmpty(packageName))
        {
            packageName = PKG_SMS;
        }

        return packageName;
    }
}
