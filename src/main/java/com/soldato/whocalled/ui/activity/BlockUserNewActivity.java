/*
 * Holds a simpler report screen: onCreate only sets the activity_block_user layout.
 * updateButtonState records the category id that ButtonClickListener passes in from a tapped
 * button's tag. updateDataServer posts that category with the comment text, then on a status of
 * "1" saves the report locally and finishes with RESULT_OK. Compared with BlockUserActivity, it
 * posts no "type" parameter, sends an empty company and stores empty strings for the category code
 * and company in the saved row.
 */
package com.soldato.whocalled.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.soldato.whocalled.util.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class BlockUserNewActivity extends AppCompatActivity {

  private EditText etComments;
  private String type = "";
  private String[] list;
  private RecentLog selectedRecentLog;
  /**
   * Category id posted as "category" and saved in the report; it changes only through
   * updateButtonState.
   */
  String selectedType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_block_user);
  }

  /**
   * Loads the labels from the given string-array resource into list and makes "1" the selected
   * category.
   */
  public void fillRadioGroup(Context context, RadioGroup group, int option) {
    list = context.getResources().getStringArray(option);
    LinearLayout llButtons = findViewById(R.id.llButtons);

    updateButtonState("" + 1);
  }

  /**
   * Package-private so that ButtonClickListener in the same package can call it.
   */
  final void updateButtonState(String id) {
    selectedType = id;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  private void setToolBar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The fixed title is then rebuilt as a white-coloured span and set back on the action bar.
    getSupportActionBar().setTitle("Submit Report");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    Spannable title = new SpannableString(getSupportActionBar().getTitle());
    title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(),
        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    getSupportActionBar().setTitle(title);
    toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back_btn));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Same request flow as in BlockUserActivity, with fewer fields.
   */
  private void updateDataServer() {
    final ProgressDialog pDialog = new ProgressDialog(this);
    pDialog.setMessage("Loading...Please wait");
    pDialog.show();

    StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.reviews.example/Review",
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Timber.e("SetReview: Response->" + response.toString());
            if (pDialog.isShowing()) pDialog.dismiss();
            try {
              pDialog.hide();
              JSONObject object = new JSONObject(response);

              // Only a "status" of "1", ignoring case, counts as success; any other value shows
              // the error toast.
              if (object.getString("status").equalsIgnoreCase("1")) {
                String id = object.getJSONObject("msg").optString("id");
                Reports reports = new Reports(id, selectedRecentLog.getNumber(), "", selectedType,
                    etComments.getText().toString().trim(), "");
                new DatabaseHandler(BlockUserNewActivity.this).addReport(reports);
                Intent intentResult = getIntent();
                setResult(RESULT_OK, intentResult);
                finish();
              } else {
                CommonFunctions.displayToastMsg(BlockUserNewActivity.this,
                    "Error in blocking user. Please try again.");
              }
            } catch (Exception ex) {
              // A parse failure only prints the stack trace; unlike in BlockUserActivity, no toast
              // is shown.
              ex.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // Network errors are only logged, and the dialog is closed.
        Timber.e("Error Response: " + error.getMessage());
        if (pDialog.isShowing()) pDialog.dismiss();
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        String name = selectedRecentLog.getName();
        Phonenumber.PhoneNumber phoneNumber =
            Utilities.parseContact(BlockUserNewActivity.this, selectedRecentLog.getNumber());
        map.put("number", phoneNumber.getNationalNumber() + "");
        map.put("name", TextUtils.isEmpty(name) ? "" : name);
        map.put("comment", etComments.getText().toString().trim());
        map.put("company", "");
        // selectedType is posted exactly as last set by updateButtonState.
        map.put("category", selectedType);
        map.put("title", "");
        map.put("country",
            Utilities.getCountryIsoForCode(BlockUserNewActivity.this, phoneNumber.getCountryCode()));
        map.put("device_id", Utilities.getHardwareId());
        Timber.e("Posting params: "+map.toString());
        return map;
      }

    };

    App.getInstance().addToRequestQueue(postRequest, "review");
  }
}
