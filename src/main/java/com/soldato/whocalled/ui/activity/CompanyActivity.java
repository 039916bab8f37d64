/*
 * Lets the user add a comment (and, for one report category, a company name) to a report about a
 * phone number, post it to a server, store the result locally and close with RESULT_OK. onCreate
 * reads the intent extras into fields: the RecentLog under "details", the "type", "selectedType"
 * and "cat_Type" strings, and an optional earlier Reports used to prefill the text fields. It then
 * styles the screen from those values, sets up the toolbar and opens the keyboard on the comment
 * field. The submit button calls updateDataServer, which shows a progress dialog and queues a
 * Volley POST. The request's form fields are read from the same fields and the text boxes only
 * when Volley builds the body. On a status of "1", a Reports row is saved through DatabaseHandler.
 * Submitting relies on the "details" extra having been present, because the request reads
 * selectedRecentLog.
 */
package com.soldato.whocalled.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.Reports;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Constants;
import com.soldato.whocalled.util.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class CompanyActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.etComments)
    EditText etComments;
    @BindView(R.id.etCompanyName)
    EditText etCompanyName;
    @BindView(R.id.tv_phone_no)
    TextView tv_phone_no;
    @BindView(R.id.btnCompny)
    Button btn_Compny;
    @BindView(R.id.tvReportByTypeSubTitle)
    TextView tvReportByTypeSubTitle;
    @BindView(R.id.tvContactName)
    TextView tvContactName;
    @BindView(R.id.imgKeyboard)
    ImageView imgKeyboard;

    /**
     * Assigned only when the "details" extra exists; updateDataServer and getParams dereference it
     * without a null check.
     */
    private RecentLog selectedRecentLog;
    /**
     * Filled from the "type" extra (default "0"), then sent as the "type" form field and stored in
     * the saved Reports.
     */
    private String cat_type = "";
    /**
     * Filled from the "cat_Type" extra, not from "type"; it only picks the subtitle and the button
     * background in onCreate.
     */
    private String type = "";
    private Reports report;

    /**
     * Starts as "4" but is overwritten from the "selectedType" extra, whose default there is "0";
     * it is sent as "category".
     */
    String selectedType = "4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_company);

        ButterKnife.bind(this);

        Window window = this.getWindow();
        // create a custom bar color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // The button label is looked up in Constants.REPORT_TYPE_MAP with the raw "selectedType"
        // extra, before any check that extras exist.
        btn_Compny.setText(Constants.REPORT_TYPE_MAP.get(getIntent().getStringExtra("selectedType")));

        Bundle extras = getIntent().getExtras();
        // ADJUST_PAN shifts the window so the focused field stays visible instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (extras != null) {

            if (extras.containsKey("details")) {

                selectedRecentLog = (RecentLog) extras.getSerializable("details");

                // A name is shown only if it is non-empty and differs from the stored number, so a
                // log entry whose name is just its number leaves the contact name blank.
                if (selectedRecentLog.getName() != null && !selectedRecentLog.getName().isEmpty() && !selectedRecentLog.getName().equals(selectedRecentLog.getNumber())) {
                    tvContactName.setText(selectedRecentLog.getName());
                }
                tv_phone_no.setText(selectedRecentLog.getOriginal_number());

                cat_type = extras.getString("type", "0");
                selectedType = extras.getString("selectedType", "0");
                type = extras.getString("cat_Type");

                // The company field is made visible only for "4"; for any other value it keeps the
                // visibility set in the layout.
                if (extras.getString("selectedType").equals("4")) {
                    etCompanyName.setVisibility(View.VISIBLE);
                }


                // Values other than "0", "1" and "2" match no case and leave the subtitle and the
                // button background as the layout defines them.
                switch (type) {
                    case "0":
                        tvReportByTypeSubTitle.setText(getString(R.string.report_neutral_to_identify));
                        btn_Compny.setBackgroundResource(R.drawable.block_yellow_border_bg_selector);
                        break;
                    case "1":
                        tvReportByTypeSubTitle.setText(getString(R.string.report_safe_to_identify));
                        btn_Compny.setBackgroundResource(R.drawable.block_green_border_bg_selector);
                        break;
                    case "2":
                        tvReportByTypeSubTitle.setText(getString(R.string.report_negative_to_identify));
                        btn_Compny.setBackgroundResource(R.drawable.block_red_border_bg_selector);
                        break;
                }

                // Prefills from an earlier report. Empty company or comment values are skipped, so
                // the fields keep whatever they already hold.
                if (extras.containsKey("report")) {
                    report = (Reports) extras.getSerializable("report");
                    String compName = report.getReport_company();
                    if (!TextUtils.isEmpty(compName)) {
                        etCompanyName.setText(compName);
                    }

                    if (!TextUtils.isEmpty(report.getReport_comment())) {
                        etComments.setText(report.getReport_comment());
                    }
                }
            }
        }

        setToolBar();
        // The submit button is looked up by id here rather than bound, and each tap starts a new
        // request.
        findViewById(R.id.btnSubmit).setOnClickListener(v -> updateDataServer());

        imgKeyboard.setOnClickListener(this);
        showKeyBoard();
    }

    /**
     * Requests the keyboard directly and also sets SOFT_INPUT_STATE_VISIBLE, which asks for it
     * again when the window gains focus.
     */
    private void showKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etComments, InputMethodManager.SHOW_IMPLICIT);
        etComments.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The toolbar's home/up item closes the screen without a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Rebuilds the current action bar title as a span coloured white across its full length,
        // so the title keeps its text and only its colour changes.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        // Replaces the default up arrow with the app's own drawable; tapping it finishes, like the
        // home item.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_img));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Shows a blocking progress dialog, then queues a POST. The response listener saves and
     * finishes on success; the error listener only dismisses the dialog.
     */
    private void updateDataServer() {
        final ProgressDialog pDialog;

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...Please wait");
        pDialog.show();

        StringRequest mVolleyRequest = new StringRequest(Request.Method.POST, "https://api.reports.example/Review", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Timber.e("SetReview: Response->" + response.toString());
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                try {

                    pDialog.hide();

                    JSONObject obj = new JSONObject(response);

                    // The status is compared as a string, ignoring case. optString yields an empty
                    // id if "msg" has no "id", while a missing "msg" throws into the catch below.
                    if (obj.getString("status").equalsIgnoreCase("1")) {

                        String reportId = obj.getJSONObject("msg").optString("id");
                        // The local record uses the same trimmed comment and company text as the
                        // posted fields, plus the unformatted log number.
                        Reports report = new Reports(reportId,
                                selectedRecentLog.getNumber(),
                                cat_type, selectedType,
                                etComments.getText().toString().trim(),
                                etCompanyName.getText().toString().trim()
                        );
                        new DatabaseHandler(CompanyActivity.this).addReport(report);
                        Intent intent = getIntent();
                        // Returns the launching intent unchanged with RESULT_OK, so the caller
                        // only learns that a report was saved.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Any status other than "1" keeps the screen open, so the user can edit
                        // and submit again.
                        CommonFunctions.displayToastMsg(CompanyActivity.this, "Error in blocking user. Please try again.");
                    }

                } catch (Exception e) {
                    // A malformed response prints a stack trace and shows the same error message.
                    // The dialog is already gone, and the screen stays open.
                    e.printStackTrace();
                    CommonFunctions.displayToastMsg(CompanyActivity.this, "Error in blocking user. Please try again.");
                }
            }
        }, new Response.ErrorListener() {
            // A network or server error only logs and dismisses the dialog; no message is shown
            // and the screen stays open.
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.e("Error Response: " + error.getMessage());
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        }) {
            // Volley calls this when it builds the request body, so the comment and company
            // reflect the text boxes at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<String, String>();


                String name = selectedRecentLog.getName();
                // The log number is parsed once to give both the national number sent as "number"
                // and the country code mapped to an ISO region for "country".
                Phonenumber.PhoneNumber phoneNumber = Utilities.parseContact(CompanyActivity.this, selectedRecentLog.getNumber());


                postParams.put("number", phoneNumber.getNationalNumber() + "");
                postParams.put("type", cat_type);
                // A null or empty contact name is sent as an empty string.
                postParams.put("name", TextUtils.isEmpty(name) ? "" : name);
                postParams.put("comment", etComments.getText().toString().trim());
                postParams.put("company", etCompanyName.getText().toString().trim());
                postParams.put("category", selectedType);
                postParams.put("title", "");
                postParams.put("country", Utilities.getCountryIsoForCode(CompanyActivity.this, phoneNumber.getCountryCode()));
                postParams.put("device_id", Utilities.getHardwareId());

                Timber.e("Posting params: " + postParams.toString());
                return postParams;
            }
        };

        // The request is queued on the app-wide queue under the tag "review".
        App.getInstance().addToRequestQueue(mVolleyRequest, "review");
    }


    @Override
    public void onClick(View view) {
        // The keyboard icon acts as a back press, leaving the screen without submitting.
        if (view.getId() == R.id.imgKeyboard) {
            onBackPressed();
        }
    }
}
