/*
 * Fetches the emergency numbers for the device's country from a server with Volley, shows a
 * progress dialog until the reply arrives, and lists the entries in a RecyclerView whose rows pick
 * an icon from their title and start a call when tapped. The list field is assigned only in the
 * success callback, and the adapter reads it directly, so the adapter is attached only after that
 * assignment. A row tap stores its number in phoneNumber; if the call permission is missing, the
 * permission result handler reads that field later to dial. addContact writes every entry into the
 * contacts provider, and contactPermission runs it once the contacts permission is held.
 */
package com.soldato.whocalled.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.entity.EmergencyInfo;
import com.soldato.whocalled.entity.EmergencyNumber;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.DividerItemDecoration;
import com.soldato.whocalled.util.GsonUtil;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;

import org.json.JSONObject;

public class EmergencyContactsActivity extends AppCompatActivity {
    /**
     * Assigned from the parsed server reply and read by the adapter; it stays null until a
     * successful reply with status "1".
     */
    private ArrayList<EmergencyNumber> emergencyInfos;
    /**
     * Set to true after contactPermission has run addContact directly.
     */
    boolean permissionOperation;
    /**
     * Request code shared by the CALL_PHONE request in the row click and the contacts request in
     * contactPermission, so both results arrive in the single case of onRequestPermissionsResult.
     */
    final int Permission_Request = 1001;
    /**
     * Number of the row tapped last, kept on the activity so the permission callback can dial it
     * after the system dialog closes.
     */
    private String phoneNumber;
    /**
     * The progress dialog, dismissed with the screen if the server has not answered.
     */
    private ProgressDialog shownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contact);


        // setStatusBarColor exists only from Lollipop on, and the status bar takes the colour only
        // while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.red_color));
        }
        setToolBar();
        // Only starts the request; the list is built later, in the response callback.
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home item closes the screen the same way the toolbar navigation listener
        // does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title leaves only the back icon in the toolbar.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back_btn));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Called from onResponse only after emergencyInfos is assigned, because getItemCount reads its
     * size; each successful reply builds a new adapter.
     */
    private void setUpAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ListAdapter adapter = new ListAdapter();
        RecyclerView rvEmergency = findViewById(R.id.rvEmergencyContact);

        rvEmergency.setLayoutManager(layoutManager);
        // If the divider drawable or decoration cannot be built, the exception is logged and the
        // list is still shown, without dividers.
        try {
            rvEmergency.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null), false, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
        rvEmergency.setAdapter(adapter);
    }

    /**
     * Holds no list of its own; size and rows come straight from the activity's emergencyInfos
     * field.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * There is a single view type, so the instanceof check in onBindViewHolder always holds.
         */
        private final int TYPE_ITEM = 2;

        @Override
        public int getItemCount() {
            return emergencyInfos.size();
        }


        @Override
        public int getItemViewType(int position) {
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emergency_contact_list, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemViewHolder) {
                final EmergencyNumber emergencyNumber = emergencyInfos.get(position);
                ItemViewHolder holder = (ItemViewHolder) viewHolder;

                holder.tvTitle.setText(emergencyNumber.getTitle());
                holder.tvDesc.setText(emergencyNumber.getNumbers());
                // Icons are matched on the title, ignoring case, with English and French words
                // sharing an icon: "POMPIER" gets the fire icon, while a title that matches
                // nothing, such as "Coast guard", falls through to the SOS icon.
                if (emergencyNumber.getTitle().equalsIgnoreCase("Police")) {
                    holder.iv_photo.setImageResource(R.drawable.ic_police);
                } else if (emergencyNumber.getTitle().equalsIgnoreCase("fire") || emergencyNumber.getTitle().equalsIgnoreCase("Pompier")) {
                    holder.iv_photo.setImageResource(R.drawable.ic_fire);
                } else if (emergencyNumber.getTitle().equalsIgnoreCase("Information") || emergencyNumber.getTitle().equalsIgnoreCase("Renseignement")) {
                    holder.iv_photo.setImageResource(R.drawable.ic_technology);
                } else if (emergencyNumber.getTitle().equalsIgnoreCase("ambulance") || emergencyNumber.getTitle().equalsIgnoreCase("Emergency")) {
                    holder.iv_photo.setImageResource(R.drawable.ic_ambulance);
                } else if (emergencyNumber.getTitle().equalsIgnoreCase("transport")) {
                    holder.iv_photo.setImageResource(R.drawable.ic_transport);
                } else if (emergencyNumber.getTitle().equalsIgnoreCase("electrical")) {
                    holder.iv_photo.setImageResource(R.drawable.ic_electrical);
                } else if (emergencyNumber.getTitle().equalsIgnoreCase("security")) {
                    holder.iv_photo.setImageResource(R.drawable.ic_security);
                } else {
                    holder.iv_photo.setImageResource(R.drawable.ic_sos);
                }


                holder.rlMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The number is stored on the activity, not only in this listener, because
                        // the permission callback dials it later.
                        phoneNumber = emergencyNumber.getNumbers();
                        // A row with a null or empty number does nothing when tapped.
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            if (ActivityCompat.checkSelfPermission(EmergencyContactsActivity.this, Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Returns after asking; if the user grants,
                                // onRequestPermissionsResult dials with ACTION_CALL instead of
                                // going through the SIM selection dialog.
                                ActivityCompat.requestPermissions(EmergencyContactsActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE}, Permission_Request);

                                return;
                            }


                            // With the permission already held, the call goes through the shared
                            // SIM selection dialog.
                            CommonFunctions.openSimSelectionDialog(EmergencyContactsActivity.this, phoneNumber, getSupportFragmentManager(), null);

                        }
                    }
                });

            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rlMain;
            private ImageView iv_photo;
            private TextView tvTitle, tvDesc;

            public ItemViewHolder(View view) {
                super(view);
                rlMain = view.findViewById(R.id.rlMain);
                iv_photo = view.findViewById(R.id.iv_photo);
                tvTitle = view.findViewById(R.id.tv_title);
                tvDesc = view.findViewById(R.id.tv_desc);
            }
        }
    }

    /**
     * The URL ends in the device's ISO country code, and the request goes onto the App's shared
     * Volley queue; both callbacks dismiss the dialog.
     */
    private void getData() {

        String url = "https://api-alpha.service-host.example/emergency_numbers/" + Utilities.getCountryIso(this);
        Log.e("Emergency", "" + url);

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...Please wait");
        pDialog.show();
        // Kept in a field so onDestroy can close the dialog if the screen ends before either
        // callback runs.
        shownDialog = pDialog;


        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("onErrorResponse", response.toString());
                        try {
                            pDialog.dismiss();


                            EmergencyInfo emergencyInfo = new EmergencyInfo();
                            // The parse replaces the empty instance made on the line above.
                            emergencyInfo = GsonUtil.getInstant().fromJson(response.toString(), EmergencyInfo.class);
                            String status = emergencyInfo.getStatus();
                            String message = emergencyInfo.getMsg();
                            // Only a status of "1" fills the list; any other value, or a missing
                            // one, hides the list and shows the no-content view with the server's
                            // message. For example, status "0" with msg "Not available" shows that
                            // text in txt_no.
                            if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("1")) {
                                emergencyInfos = emergencyInfo.getEmergencyInfos();
                                setUpAdapter();
                            } else {
                                findViewById(R.id.rvEmergencyContact).setVisibility(View.GONE);
                                findViewById(R.id.rl_no_content).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.txt_no)).setText(message);
                            }
                        } catch (Exception e) {
                            // The dialog is dismissed first in the try block, so it closes even
                            // when parsing or a view lookup throws here.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("onErrorResponse", "Error: " + error.getMessage());
                // On a network error only the dialog closes; emergencyInfos stays null and no
                // adapter is attached.
                pDialog.dismiss();
            }
        }) {
        };

        App.getInstance().addToRequestQueue(request);


    }


    /**
     * Each entry gets its own batch of three inserts: a raw contact, then a name row and a phone
     * row. The back reference 0 points to the raw contact result at index 0 of the same batch,
     * which links both data rows to it. A batch that throws is logged, and the loop goes on to the
     * next entry.
     */
    private void addContact() {
        Log.e("addContact", "addContact");
        try {
            if (emergencyInfos != null && emergencyInfos.size() > 0) {
                for (int i = 0; i < emergencyInfos.size(); i++) {
                    EmergencyNumber emergencyNumber = emergencyInfos.get(i);
                    String displayName = emergencyNumber.getTitle();
                    String mobileNumber = emergencyNumber.getNumbers();

                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                    // A null account type and name create a device-local raw contact that is not
                    // tied to any sync account.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());

                    //------------------------------------------------------ Names
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, displayName)
                            .build());

                    //------------------------------------------------------ Mobile Number
                    ops.add(ContentProviderOperation.
                            newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());

                    // Asking the Contact provider to create a new contact
                    try {
                        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the loop even when the list is null, empty or some batches failed.
        new PreferenceSettings(this).setEmergencySaved(true);
    }

    private void contactPermission() {
        // Below Marshmallow, permissions are granted at install time, so contacts are written at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                // Asks for write and read together; the answer comes back under the shared request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}
                        , Permission_Request);
            } else {
                addContact();
                permissionOperation = true;
            }
        } else {
            addContact();
            permissionOperation = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Permission_Request: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted: place the pending call.
                    String uri = "tel:" + phoneNumber;
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                    startActivity(callIntent);

                } else {

                    // On denial, each permission is sorted into one of three cases: a rationale
                    // may still be shown (plain denial), it is in fact held (contacts are then
                    // added), or neither (the user chose never to be asked again).
                    for (String perm : permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                            Log.e("denied", perm);
                        } else if (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                            Log.e("allowed", perm);
                            addContact();
                        } else {
                            Log.e("set to never ask again", perm);
                        }
                    }

                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog if no reply has arrived, so the window is not left attached to a
        // destroyed activity.
        if (shownDialog != null)
            shownDialog.dismiss();
    }
}
