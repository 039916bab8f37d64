/*
 * Hosts a dial pad, searches the device contacts as the typed number changes, and offers to save
 * the number or identify it online. DialpadFragment reports each edit through setText, which
 * rebuilds search_last from the fragment's selected country code and the typed digits.
 * getPostListResponse then searches contacts with that string, and fillupAdapter shows either the
 * matches or the new-contact and identification panel. The new-contact and identify actions also
 * read search_last, so they act on whatever was last typed. The launching intent must carry
 * extras, and its "number" string is passed to the fragment.
 */
package com.soldato.whocalled.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.ContactAdapter;
import com.soldato.whocalled.database.ContactLoader;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.ui.fragment.DialpadFragment;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class OpenDialpadActivity extends AppCompatActivity implements DialpadFragment.DialPadListener {

    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * Reused across searches: it is cleared and refilled in place and handed to the adapter as its
     * item list.
     */
    private List<Object> searchResults = new ArrayList<Object>();
    /**
     * A plus sign, the dial pad's country code and the typed digits with spaces removed; it stays
     * empty until the first edit.
     */
    private String search_last = "";
    FragmentManager mFragmentManager;
    LinearLayoutManager linearLayoutManager;
    DialpadFragment photoDetailActivity;


    /**
     * Expects the clicked view's tag to be a Long contact id; any other tag type throws
     * ClassCastException.
     */
    private final View.OnClickListener onContactListener = item -> {
        ContactLoader.openContactById(this, (Long) item.getTag());
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        mFragmentManager =getSupportFragmentManager();
        // getExtras() must be non-null here, otherwise onCreate throws. The fragment is added
        // without a back-stack entry, so back does not pop the dial pad on its own.
        photoDetailActivity = DialpadFragment.newInstance(
                true, getIntent().getExtras().getString("number"), true);
        photoDetailActivity.setDialPadListener(this);
        mFragmentManager.beginTransaction().add(R.id.frame_layout, photoDetailActivity).disallowAddToBackStack().commit();


        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setVisibility(View.GONE);

        findViewById(R.id.ll_new_contact_identification).setVisibility(View.GONE);

        findViewById(R.id.ll_new_contact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the system insert-contact screen with search_last prefilled as the phone
                // number.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);

                intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                        search_last);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                OpenDialpadActivity.this.startActivity(intent);

            }
        });

        findViewById(R.id.ll_identification_number).setOnClickListener( view -> {
            getPhoneDetail();
        });
    }

    /**
     * Resolves a country ISO and a display number for search_last, queries the lookup service, and
     * opens DetailActivity on success; every failure path ends in the same toast.
     */
    private void getPhoneDetail() {
        Phonenumber.PhoneNumber number = null;
        String iso = "";
        // A parse failure or a null parse result is caught here and leaves iso empty, which
        // selects the device's own country ISO below.
        try {
            number = Utilities.parseContact(this, search_last);
            iso = Utilities.getCountryIsoForCode(this, number.getCountryCode());

        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(iso)) {
            iso = Utilities.getCountryIso(this);
        }

        // When parsing succeeded, the national number replaces the full string. For example, a
        // parse that yields country code 44 and national number 2071234567 sends 2071234567,
        // followed by the ISO chosen above as the last path segment.
        String number_display = this.search_last;
        if (number != null && !TextUtils.isEmpty(number.getNationalNumber() + "")) {
            number_display = number.getNationalNumber() + "";
        }

        // The dialog is dismissed in the success path, the JSON-error path and the error callback,
        // so every outcome closes it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.identifying_contact));
        progressDialog.show();

        String url = "https://api.lookup-service.example/number/" + number_display + "/" + iso;

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject callBackJObject) {

                        Timber.d(callBackJObject.toString());
                        try {
                            progressDialog.dismiss();
                            // Only a "success" value of true counts; a missing key throws
                            // JSONException, which falls to the catch below and shows the failure
                            // toast.
                            if (callBackJObject.getString("success").equals("true")) {
                                String number = callBackJObject.getString("international");
                                String name = number;
                                String desc = "";
                                // The returned international number serves as both number and
                                // display name; the other fields are zeros and an empty
                                // description.
                                RecentLog recentLog = new RecentLog(number, name, 0, 0L, 0L, 0, desc, 0);
                                Intent intent = new Intent(OpenDialpadActivity.this, DetailActivity.class);
                                intent.putExtra("details", recentLog);
                                startActivity(intent);
                            } else {
                                CommonFunctions.displayToastMsg(OpenDialpadActivity.this, getString(R.string.unable_to_identify));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            CommonFunctions.displayToastMsg(OpenDialpadActivity.this, getString(R.string.unable_to_identify));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonFunctions.displayToastMsg(OpenDialpadActivity.this, getString(R.string.unable_to_identify));
                progressDialog.dismiss();

            }


        }) {
        };
        // The request is queued on the app-wide queue, so the callbacks run later on the main
        // thread, after this method has returned.
        App.getInstance().addToRequestQueue(jsonReq);

    }

    private void getPostListResponse() {

        ContactLoader contactLoader = new ContactLoader(this);
        if (searchResults != null) {
            searchResults.clear();
        }
        Phonenumber.PhoneNumber number = Utilities.parseContact(this, search_last);
        String searchNumber = search_last;
        // The plus sign and the leading country code are stripped so the search matches numbers
        // stored without a prefix. If parsing yields no country code, the full string is searched.
        if (number != null && number.hasCountryCode()) {
            // For example, "+919876543210" with country code 91 becomes "919876543210" and then
            // "9876543210".
            searchNumber = searchNumber.replace("+", "").replaceFirst("^" + number.getCountryCode(), "");
        }
        searchResults.addAll(contactLoader.getContactsSearch(searchNumber, true));
        // String entries are dropped, so the adapter receives only the non-String contact items.
        Iterator<Object> iter = searchResults.iterator();

        while (iter.hasNext()) {
            if (iter.next() instanceof String) {
                iter.remove();
            }
        }
        fillupAdapter();

    }

    /**
     * An empty result hides the list and shows the new-contact and identification panel. The first
     * non-empty result creates the adapter and layout manager; later calls reuse them and refresh
     * with notifyDataSetChanged.
     */
    private void fillupAdapter() {
        if (searchResults == null || searchResults.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.ll_new_contact_identification).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.ll_new_contact_identification).setVisibility(View.GONE);
        if (recyclerView != null)
            recyclerView.setVisibility(View.VISIBLE);

        if (adapter == null) {
            adapter = new ContactAdapter(this, onContactListener);
            adapter.setSearch(search_last);
            adapter.setItems(searchResults);
            linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setSearch(search_last);
            adapter.setItems(searchResults);
            adapter.notifyDataSetChanged();
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Committing after state is saved can throw; the exception is printed and ignored so
            // destruction continues.
            mFragmentManager.beginTransaction().remove(photoDetailActivity).commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        mFragmentManager = null;
        photoDetailActivity = null;
    }

    @Override
    public void setText(String inputStr) {
        // Called by the fragment on each edit; for example, country code "91" and input "98765
        // 43210" give "+919876543210".
        search_last = "+" + photoDetailActivity.codePicker.getSelectedCountryCode() + inputStr;
        search_last = search_last.replace(" ", "");
        if (TextUtils.isEmpty(search_last)) {
            findViewById(R.id.ll_new_contact_identification).setVisibility(View.GONE);
            if (recyclerView != null)
                recyclerView.setVisibility(View.GONE);
        } else {
            // The panel is shown before the search runs; fillupAdapter hides it again when
            // contacts match.
            findViewById(R.id.ll_new_contact_identification).setVisibility(View.VISIBLE);
            getPostListResponse();

        }
    }
}
