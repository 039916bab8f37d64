/*
 * Hosts the app's main screen: a toolbar with a side drawer, a HomeFragment in the content area, a
 * floating button and a hidden bottom-sheet dialer. The fragment reports its pager page through
 * pagerSelectedPos, and that stored position decides both the toolbar title and what the floating
 * button does. Incoming intents carrying a phone number are forwarded to OpenDialpadActivity. On
 * creation it downloads a community spam list on a background thread and saves each number to the
 * local database. On each resume it may check the server's latest build and show a blocking update
 * dialog.
 */
package com.soldato.whocalled.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.ui.AppBarConfiguration;

import com.android.volley.Request;
import com.android.volley.request.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.ui.fragment.DialpadFragment;
import com.soldato.whocalled.ui.fragment.HomeFragment;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.DataResponse;
import com.soldato.whocalled.util.Utilities;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    private AppBarConfiguration mAppBarConfiguration;
    private NavigationView navigationView;
    public Toolbar toolbar;
    public FloatingActionButton fab;
    private PreferenceSettings preferenceSettings;
    /**
     * Recent-call items shared with HomeFragment, which reads them back through getFinalRecent;
     * replaced wholesale by setFinalRecent.
     */
    ArrayList<Object> finalRecent=new ArrayList<>();
    /**
     * The single HomeFragment in the content area; found again among restored fragments after
     * recreation, and may be null before onCreate assigns it.
     */
    HomeFragment fragment;
    /**
     * Current pager page set by pagerSelectedPos; the floating button's click handler reads it, so
     * both must keep the same page mapping.
     */
    int position;

    View mDialerView;
    BottomSheetBehavior mBottomSheetBehavior;
    DialpadFragment mDialpadFragment;

    /**
     * Swaps in the new list and asks the fragment to rebuild its recent list; if the fragment is
     * not yet set, only the field changes and the fragment reads it later.
     */
    public void setFinalRecent(ArrayList<Object> finalRecent) {

        this.finalRecent = finalRecent;

        if (fragment!=null)fragment.setRecycleRecent();
    }

    /**
     * Hides the dialer sheet and retitles the toolbar whenever the page changes; the null check
     * covers calls made before onCreate creates the behavior. fab must already be assigned.
     */
    public void pagerSelectedPos(int position) {
        this.position = position;
        if(mBottomSheetBehavior!=null)mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Pages 0 and 1 get the dialpad icon and every other page the new-contact icon, matching
        // the branches in the fab click handler.
        if (position == 0 || position == 1) {
            fab.setImageResource(R.drawable.ic_dialpad);
        } else {
            fab.setImageResource(R.drawable.ic_new_contact);
        }
        // Only pages 0 to 2 have titles; any other position leaves the previous title in place.
        if (position == 0) {
            setTitleText("Favorite");
        } else if (position == 1) {
            setTitleText("Recent Calls");
        } else if(position==2){
            setTitleText("Contacts");
        }
    }


    public ArrayList<Object> getFinalRecent() {

        return finalRecent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferenceSettings=new PreferenceSettings(this);
        // Sends the launch intent through the same path as later intents, so a number passed at
        // startup also opens the dialpad. A recreated activity has already done so.
        if (savedInstanceState == null)
            onNewIntent(getIntent());
        // Opens a device-specific permission editor screen; where that activity is missing, the
        // start throws and the catch ignores it.
        openMIUIOtherPermissionSetting();
        // Must run before the drawer toggle is built, since it assigns the toolbar field that the
        // toggle is given.
        setToolBar();
        Settings.canDrawOverlays(MainActivity.this);
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Seeds the country picker's default from the SIM's country code; this is a static value,
        // so it affects every picker created afterwards.
        CountryCodePicker.DEFAULT_COUNTRY = manager.getSimCountryIso();


        Utilities.getReceiveOrOurGoingSimType(this);


        mDialerView = findViewById(R.id.dialer_fragment);
        fab = findViewById(R.id.fab);
        App.getInstance().mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Pages 0 and 1 open the dialpad screen, but only once contacts and phone-state
        // permissions are granted; otherwise it asks for them and the user must tap again. Other
        // pages open the system new-contact editor.
        fab.setOnClickListener(view -> {
            if (position == 0 || position == 1) {
                if (Utilities.checkPermissionsGranted(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE})) {
                    Intent intent = new Intent(MainActivity.this, OpenDialpadActivity.class);
                    intent.putExtra("ARG_DIALER", true);
                    startActivity(intent);
                } else {
                    Utilities.askForPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE});
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                startActivity(intent);
            }
        });

        final DrawerLayout drawer_layout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle =new ActionBarDrawerToggle(this, drawer_layout, toolbar,R.string.app_name, R.string.app_name);
        // With the drawer indicator disabled, the toggle sends toolbar navigation taps to the
        // click listener set below instead of its own handling, so that listener is what opens the
        // drawer.
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        // Posted so syncState runs after the drawer layout has finished restoring its open or
        // closed state.
        drawer_layout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        drawer_layout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_humberg_menu);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer_layout.openDrawer(Gravity.START);
            }
        });
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer_layout.openDrawer(Gravity.START);
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);
        navigationView.setCheckedItem(R.id.nav_home);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored HomeFragment, so it is looked
        // up instead of added again, which would stack a second copy; if several match, the last
        // one wins.
        if(savedInstanceState!=null){
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = 0; i < fragments.size(); i++){
                if(fragments.get(i) instanceof HomeFragment)fragment=(HomeFragment) fragments.get(i);
            }
        }else{
            fragment = new HomeFragment();
            fragmentManager.beginTransaction().replace(R.id.nav_host_fragment, fragment).commit();
            navigationView.setCheckedItem(R.id.nav_home);
        }
        // Starts the spam-list download on every creation, recreations included.
        getSpamData();
        // The dialer view must sit in a CoordinatorLayout with a bottom-sheet behavior, otherwise
        // from() throws. It starts hidden so the dialer only shows when expandDialer asks for it.
        mBottomSheetBehavior = BottomSheetBehavior.from(mDialerView);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {

            }
            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });

    }
    private void openMIUIOtherPermissionSetting() {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", this.getPackageName());
            this.startActivity(intent);
        } catch (Exception localException) {
        }
    }
    /**
     * Pulls a phone number out of the intent's data URI and hands it to OpenDialpadActivity; any
     * parsing failure is only logged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (intent.getData() != null) {
                Log.e("intent received", intent.getData().toString());
                String temp = intent.getData().toString();
                // Checked before decoding because URLDecoder turns a literal plus into a space.
                // Example: "tel:+1(555)0100" loses its parentheses to become "tel:+15550100",
                // substring(4) gives "+15550100", and decoding yields " 15550100", so the plus is
                // put back after trimming to give "+15550100".
                boolean hasPlus = temp.contains("+");
                if (temp.contains("(") || temp.contains(")")) {
                    temp = temp.replace("(", "");
                    temp = temp.replace(")", "");
                }
                // Assumes the string has at least four characters; a shorter one throws and lands
                // in the catch.
                String num = temp.substring(4);
                num = URLDecoder.decode(num, "utf-8");
                if (hasPlus && !num.contains("+")) {
                    num = "+" + num.trim();
                }
                Log.e("intent received", "Received phone number : " + num);
                Intent dialerintent = new Intent(MainActivity.this, OpenDialpadActivity.class);
                dialerintent.putExtra("ARG_DIALER", true);
                dialerintent.putExtra("number", num);
                startActivity(dialerintent);

            } else {
                Log.e("intent received", "null intent received");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the bottom margin straight into the floating button's current layout params; the
     * outgoing case uses the larger margin dimension.
     */
    public void marginFabButton(boolean isOutgoing){
        if(isOutgoing){
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin=(int)getResources().getDimension(R.dimen.fab_margin_extra);
        }else{
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin=(int)getResources().getDimension(R.dimen.fab_margin_extra_anti);
        }
    }
    /**
     * Runs showView over an array of views, which currently holds only the floating button.
     */
    public void showButtons(final boolean show) {
        View[] views = new View[1];
        views[0] = fab;
        for (int i = 0; i < views.length; ++i) {
            final View view = views[i];
            showView(view, show);
        }
    }
    public void showView(View view, final boolean show) {
        // A disabled view is always hidden, even when show is true. Hiding scales it to zero over
        // 100 ms and also turns off clicks and focus, so an invisible button cannot be tapped.
        if (show && view.isEnabled()) {
            view.animate().scaleX(1).scaleY(1).setDuration(100).start();
            view.setClickable(true);
            view.setFocusable(true);
        } else {
            view.animate().scaleX(0).scaleY(0).setDuration(100).start();
            view.setClickable(false);
            view.setFocusable(false);
        }
    }
    /**
     * from() returns the behavior already attached to the view, so this changes the same sheet
     * that onCreate and pagerSelectedPos control.
     */
    public void expandDialer(boolean isExpand) {
        if (isExpand) {
            BottomSheetBehavior.from(mDialerView).setState(BottomSheetBehavior.STATE_EXPANDED);

        } else {
            BottomSheetBehavior.from(mDialerView).setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }
    /**
     * Closes the drawer first, then opens the screen for the chosen item. Returning false means
     * NavigationView does not show the tapped item as selected, so the highlight stays on the home
     * item.
     */
    NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }

            switch (item.getItemId()) {
                case R.id.nav_block_settings: {
                    startActivity(new Intent(MainActivity.this, BlockSettingsActivity.class));
                    break;
                }
                case R.id.nav_protection_settings: {
                    startActivity(new Intent(MainActivity.this, ProtectionSettingsActivity.class));
                    break;
                }
                case R.id.nav_privacy_settings: {
                    Intent intent=new Intent(MainActivity.this, PrivacySettingActivity.class);
                    // The privacy settings screen is opened with the isShow flag set to true.
                    intent.putExtra("isShow",true);
                    startActivity(intent);
                    break;
                }
                case R.id.nav_contact: {
                    startActivity(new Intent(MainActivity.this, ContactUsActivity.class));
                    break;
                }
                case R.id.nav_emergency_contact: {
                    startActivity(new Intent(MainActivity.this, EmergencyContactsActivity.class));
                    break;
                }
                case R.id.nav_invite: {
                    try {
                        // Builds a plain-text share with the app name as subject and a download
                        // message as body, and lets the user pick the target app from a chooser.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        String shareSub = getString(R.string.app_name);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                        String shareBody = "Get "+  getResources().getString(R.string.app_name)+". Download it here - https://www.app-vendor.example/en/download";
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(shareIntent, "Share me"));
                    } catch (Exception e) {
                    }

                    break;
                }
            }
            return false;
        }
    };
    /**
     * Back closes an open drawer first; only when the drawer is closed does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer_layout = findViewById(R.id.drawer_layout);
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed but does nothing.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_search) {
            // Search requires contacts permission; without it only the permission request is made,
            // and the user has to tap search again.
            if (Utilities.checkPermissionsGranted(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                startActivity(new Intent(MainActivity.this, ContactSearchActivity.class));
            } else {
                Utilities.askForPermission(this, Manifest.permission.READ_CONTACTS);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is cleared so that only the custom toolbar_title TextView shows text.
        getSupportActionBar().setTitle("");
        setTitleText("Recent");
    }

    protected void setTitleText(String title) {
        TextView title_tv = findViewById(R.id.toolbar_title);
        title_tv.setText(title);
    }

    /**
     * Downloads the community spam list with a byte request and processes the response on a new
     * thread, so decoding, decrypting, JSON parsing and the database writes stay off the main
     * thread that Volley delivers on.
     */
    void getSpamData() {
        String url="https://api-alpha.app-vendor.example/getDatabaseCommunity";
        com.android.volley.request.ByteRequest byteRequest=new com.android.volley.request.ByteRequest(Request.Method.GET, url,
                response -> new Thread(new Runnable() {
                    @Override public void run() {
                        String result= null;
                        if (response!=null) {
                            try {
                                result = new String((byte[]) response, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs even when the byte-to-string step failed and result is still null;
                        // a null result after decryption skips everything below.
                        result = CommonFunctions.decrypt(result);
                        if (result != null) {
                            DataResponse dataResponse = null;
                            try {
                                dataResponse = DataResponse.readJsonStream(result);
                                // Numbers are saved only when the list is non-empty, but the fetch
                                // time below is stored after any successful parse, even an empty
                                // one.
                                if (dataResponse.getSpamNumbers() != null && dataResponse.getSpamNumbers().size() > 0) {
                                    addDatabase(dataResponse.getSpamNumbers());
                                }
                                if (App.getInstance() != null && App.getInstance().getPreferenceSettings() != null) {
                                    long currentTime = Calendar.getInstance().getTimeInMillis();
                                    App.getInstance().getPreferenceSettings().setLongValueInPreference("last_time_to_get_data", currentTime);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start(),
                error -> Timber.e("onResponse: Error = " + error.getMessage()));
        App.getInstance().addToRequestQueue(byteRequest,"byteRequest");
    }
    /**
     * Resolves each number through parseContact and stores its country code and national number as
     * decimal strings before inserting the row. parseContact must return a non-null PhoneNumber
     * for every entry, or the loop throws on the background thread.
     */
    private void addDatabase(ArrayList<SpamNumber> number) {
        DatabaseHandler databaseHandler = new DatabaseHandler(MainActivity.this);
        for (SpamNumber number1 : number) {
            Phonenumber.PhoneNumber phoneNumber = CommonFunctions.parseContact(MainActivity.this, number1.getPhone());
            number1.setCountryCode(String.valueOf(phoneNumber.getCountryCode()));
            number1.setNationalNumber(String.valueOf(phoneNumber.getNationalNumber()));
            databaseHandler.addSpamNumber(number1);
        }
        databaseHandler.getSpamNumberByPhone("", "", false);
        databaseHandler.getSpamNumberCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While protection is ACTIVE and notification access is missing, the notification-listener
        // settings screen opens again on every resume.
        if(!CommonFunctions.hasNotificationAccess(this) && App.getInstance().getPreferenceSettings().getProtectionType().equals("ACTIVE")){
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
        CommonFunctions.showProtectionNotification(this, 1011);
        // Clears the stored missed-call notification state each time the screen comes back into
        // view.
        App.getInstance().getPreferenceSettings().setMissedCallNotification("", true);
        long lastVersionCheckTime = preferenceSettings.getLastVersionCheckedTime();
        // Zero means no time has been stored yet. That time is stored only in showUpdateDialog, so
        // while the versions match it stays unchanged and the check runs on every resume.
        if (lastVersionCheckTime == 0 || is30Minutes(lastVersionCheckTime, new Date().getTime())) {
            checkAppVersion();
        }
    }
    /**
     * True when at least 30 minutes (1,800,000 ms) separate the two times. Example: stored
     * 1,000,000 and now 2,800,000 gives a diff of 1,800,000, so it returns true; one millisecond
     * less returns false. A negative diff returns false.
     */
    public boolean is30Minutes(long firstTime, long lastTime) {
        long diff = lastTime - firstTime;
        if (diff >= 30L * 60 * 1000) {
            return true;
        }
        return false;

    }
    /**
     * Compares the server's build string with this package's versionName by exact string match, so
     * any difference shows the dialog, including "2.1" against "2.1.0" or a server version lower
     * than the installed one. A missing JSON key is caught, and no dialog appears.
     */
    private void checkAppVersion() {
        StringRequest req = new StringRequest(Request.Method.GET, "https://api-alpha.app-vendor.example/GetLatestVersion",
                response -> {
                    try {
                        JSONObject obj = null;
                        obj = new JSONObject(response);
                        String whocalledVersion = obj.getString("build");
                        PackageInfo pInfo = null;
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = pInfo.versionName;
                        if (!whocalledVersion.equals(version)) {
                            showUpdateDialog(obj.getString("msg"), obj.getString("url"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error ->
                Timber.e("Error Response: %s", error.getMessage()));
        App.getInstance().addToRequestQueue(req, "review");
    }
    private void showUpdateDialog(String msg, String url) {
        // Stores the time before showing the dialog, so the next check waits at least 30 minutes
        // whichever button the user taps.
        preferenceSettings.setLastVersionCheckedTime(new Date().getTime());
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must choose Update
        // or Later.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(R.string.whocalled_update);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(getString(R.string.update),
                (arg0, arg1) -> {
                    openURL(url);
                    arg0.dismiss();
                }).setNegativeButton(getString(R.string.later),
                (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    private void openURL(String url) {
        // Throws if no installed app can handle the URL, or if the server's url field does not
        // form a viewable URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
