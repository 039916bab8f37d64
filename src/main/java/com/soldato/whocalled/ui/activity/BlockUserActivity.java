/*
 * Lets the user report a phone number taken from a call-log entry. The launching intent supplies a
 * RecentLog under "details", a category code under "type" and, when editing, an earlier Reports
 * under "report" that pre-fills the fields. The category code picks which resource array of
 * report-type ids fills a two-column grid of tiles. Tapping a tile stores its id in selectedType,
 * redraws the grid and opens CompanyActivity, whose OK result also closes this screen with OK. The
 * submit button instead posts the report with Volley and, on a status of "1", saves it in the
 * local database and finishes with RESULT_OK.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.soldato.whocalled.ui.fragment.RecentFragment;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Constants;
import com.soldato.whocalled.util.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class BlockUserActivity extends AppCompatActivity {

  /**
   * The trimmed text of both fields is read twice: once for the POST parameters and again for the
   * Reports row saved on success.
   */
  private EditText etComments, etCompanyName;
  private RecyclerView recycler_view;
  /**
   * Set only when the extras contain "details"; getParams, the success handler and
   * updateCompanyState all read it.
   */
  private RecentLog selectedRecentLog;
  /**
   * Category code from the "type" extra. It chooses the tile ids, tile layout and colours, and is
   * sent as the "type" parameter.
   */
  private String cat_type = "";
  /**
   * Report-type id of the chosen tile, as a decimal string. It is pre-filled from an edited
   * report, replaced on each tile click, and sent as "category".
   */
  String selectedType;
  /**
   * Kept only so that it can be forwarded to CompanyActivity when a tile is tapped.
   */
  private Reports report;
  @BindView(R.id.tv_phone_no)
  TextView tv_phone_no;
  @BindView(R.id.tvContactName)
  TextView tvContactName;
  @BindView(R.id.tvReportByTypeSubTitle)
  TextView tvReportByTypeSubTitle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_block_user_new);
    // Binding must happen before the three annotated text views are used below; until then those
    // fields are null.
    ButterKnife.bind(this);
    Window window = this.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));

    etComments = findViewById(R.id.etComments);
    etCompanyName = findViewById(R.id.etCompanyName);
    recycler_view = findViewById(R.id.recycler_view);
    Bundle bundle = getIntent().getExtras();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // Negative subtitle and tile list are the defaults. Only codes "0" and "1" override them
    // below, so "2" keeps them.
    tvReportByTypeSubTitle.setText(getString(R.string.report_negative_to_identify));
    int list = R.array.negative_type_id;

    if (bundle != null) {
      if (bundle.containsKey("details")) {
        this.selectedRecentLog = (RecentLog) bundle.getSerializable("details");
        tv_phone_no.setText(selectedRecentLog.getOriginal_number());
        // The "0" default applies only when the "type" key is absent.
        this.cat_type = bundle.getString("type", "0");

        // The name is shown only when it is non-empty and differs from the raw number, so an entry
        // whose name is just its number leaves the contact view untouched.
        if (this.selectedRecentLog.getName() != null
            && !this.selectedRecentLog.getName().isEmpty()
            && !this.selectedRecentLog.getName().equals(this.selectedRecentLog.getNumber())) {
          tvContactName.setText(this.selectedRecentLog.getName());
        }

        if (cat_type.equals("0")) {
          list = R.array.neutral_type_id;
          tvReportByTypeSubTitle.setText(getString(R.string.report_neutral_to_identify));
        }
        else if (cat_type.equals("1")) {
          list = R.array.positive_type_id;
          tvReportByTypeSubTitle.setText(getString(R.string.report_safe_to_identify));
        }

        if (bundle.containsKey("report")) {
          report = (Reports) bundle.getSerializable("report");
          // Pre-fill the data if user wants to update the report
          selectedType = report.getReport_type();
          String company = report.getReport_company();
          if (!TextUtils.isEmpty(company)) etCompanyName.setText(company);

          if (!TextUtils.isEmpty(report.getReport_comment())) {
            etComments.setText(report.getReport_comment());
          }
        }
      }
    }

    // The toolbar is set up only after the bundle has been read.
    setToolBar();

    findViewById(R.id.btnSubmit).setOnClickListener(view -> {
      // The refresh flag is raised when submitting starts, before the server answers, so it is set
      // even if the request later fails.
      RecentFragment.needRefresh = true;
      updateDataServer();
    });

    // Runs after selectedType is pre-filled, so the tile matching an edited report is drawn
    // highlighted on first bind.
    initializeList(list);
  }

  private void initializeList(int list) {
    // Labels are looked up by each id's decimal string; for example, id 5 uses key "5". This keeps
    // actionLabels aligned index by index with actionNumbers.
    int[] actionNumbers = this.getResources().getIntArray(list);
    String[] actionLabels = new String[actionNumbers.length];
    for (int i = 0; i < actionNumbers.length; i++) {
      actionLabels[i] = Constants.REPORT_TYPE_MAP.get("" + actionNumbers[i]);
    }

    int layout = 0;
    // Codes "0", "1" and "2" pick the neutral, safe and spam tile layouts respectively.
    switch (cat_type) {
      case "0" -> layout = R.layout.item_block_user_neutral;
      case "1" -> layout = R.layout.item_block_user_safe;
      case "2" -> layout = R.layout.item_block_user_spam;
    }

    // Two tiles per row.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
    BlockUserListAdapter orderDetailsAdapter =
        new BlockUserListAdapter(this, actionLabels, actionNumbers, layout, cat_type);
    RecyclerView recycler_view = findViewById(R.id.recycler_view);
    recycler_view.setLayoutManager(gridLayoutManager);
    recycler_view.setAdapter(orderDetailsAdapter);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Up closes the screen without setting a result; any other item goes to the superclass.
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
    // getSupportActionBar is non-null here because the toolbar was just installed as the action
    // bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    Spannable title = new SpannableString(getSupportActionBar().getTitle());
    title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(),
        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    // The custom back icon also finishes without a result, just like the Up item.
    toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back_img));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void updateDataServer() {
    // The dialog stays up until either listener dismisses it.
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

              // Success requires the "status" string to equal "1", ignoring case. A missing key or
              // a malformed body throws and reaches the catch, which shows the same toast.
              if (object.getString("status").equalsIgnoreCase("1")) {
                // optString yields "" when "msg" has no "id".
                String id = object.getJSONObject("msg").optString("id");
                // The stored row keeps the raw log number, while the server received only the
                // national number.
                Reports reports = new Reports(id, selectedRecentLog.getNumber(), cat_type,
                    selectedType, etComments.getText().toString().trim(),
                    etCompanyName.getText().toString().trim());
                new DatabaseHandler(BlockUserActivity.this).addReport(reports);
                // The launching intent is returned unchanged as the result data.
                Intent intentResult = getIntent();
                setResult(RESULT_OK, intentResult);
                finish();
              } else {
                CommonFunctions.displayToastMsg(BlockUserActivity.this,
                    "Error in blocking user. Please try again.");
              }
            } catch (Exception ex) {
              ex.printStackTrace();
              CommonFunctions.displayToastMsg(BlockUserActivity.this,
                  "Error in blocking user. Please try again.");
            }
          }
        }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Timber.e("Error Response: " + error.getMessage());
        if (pDialog.isShowing()) pDialog.dismiss();
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        String name = selectedRecentLog.getName();

        // libphonenumber splits the number. For example, +1 212 555 0100 yields national number
        // 2125550100, sent as "number", and country code 1, which getCountryIsoForCode turns into
        // the "country" value.
        Phonenumber.PhoneNumber phoneNumber =
            Utilities.parseContact(BlockUserActivity.this, selectedRecentLog.getNumber());
        map.put("number", phoneNumber.getNationalNumber() + "");
        map.put("type", cat_type);
        map.put("name", TextUtils.isEmpty(name) ? "" : name);
        map.put("comment", etComments.getText().toString().trim());
        map.put("company", etCompanyName.getText().toString().trim());
        // Without a chosen tile the category is sent empty.
        map.put("category", selectedType == null ? "" : selectedType);
        map.put("title", "");
        map.put("country",
            Utilities.getCountryIsoForCode(BlockUserActivity.this, phoneNumber.getCountryCode()));
        map.put("device_id", Utilities.getHardwareId());
        Timber.e("Posting params: " + map.toString());
        return map;
      }

    };

    // Queued under the tag "review" in the app-wide request queue.
    App.getInstance().addToRequestQueue(postRequest, "review");
  }

  /**
   * Hides the company field here and lets CompanyActivity carry the rest of the report. The
   * request code 9999 is the one onActivityResult matches.
   */
  private void updateCompanyState() {
    Intent intent = new Intent(BlockUserActivity.this, CompanyActivity.class);
    this.etCompanyName.setVisibility(View.GONE);
    // Passes the raw "type" extra (default "0") alongside cat_type.
    intent.putExtra("type", getIntent().getExtras().getString("type", "0"));
    intent.putExtra("cat_Type", cat_type);
    intent.putExtra("selectedType", selectedType);
    intent.putExtra("details", selectedRecentLog);
    if (this.report != null) {
      intent.putExtra("report", this.report);
    }
    startActivityForResult(intent, 9999);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK answer to request 9999 closes this screen, forwarding OK. A cancel leaves the
    // user here with the company field still hidden.
    if (requestCode == 9999 && resultCode == RESULT_OK) {
      setResult(RESULT_OK, getIntent());
      finish();
    }
  }

  /**
   * Each position shows one label and stands for the id at the same index. Every tile is inflated
   * from the single layout chosen for the category.
   */
  public class BlockUserListAdapter
      extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private View.OnClickListener onCallListener;
    private String[] arrayList;
    private int[] arrayIdsList;
    private int layout;
    private String cat_Type;

    public BlockUserListAdapter(Context context, String[] arrayList, int[] arrayIdsList,
        int layout, String cat_Type) {
      this.context = context;
      this.onCallListener = onCallListener;
      this.arrayList = arrayList;
      this.arrayIdsList = arrayIdsList;
      this.layout = layout;
      this.cat_Type = cat_Type;
    }

    @Override
    public int getItemCount() {
      // Labels and ids have equal length because initializeList builds one from the other.
      return arrayList.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(layout, parent, false);
      return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      if (holder instanceof ItemViewHolder) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.btnCategory.setText(arrayList[position]);
        String key = arrayIdsList[position] + "";

        // The selected tile is found by comparing its id string with selectedType. It gets the
        // filled background and white text, while the others get a border and the category colour.
        // For example, with selectedType "7" only the tile for id 7 is filled.
        if (cat_Type.equals("0")) {
          if (key.equals(selectedType)) {
            viewHolder.btnCategory.setBackgroundResource(R.drawable.block_yellow_border_bg_selector);
            viewHolder.btnCategory.setTextColor(Color.WHITE);
          }
          else {
            viewHolder.btnCategory.setBackgroundResource(R.drawable.block_yellow_border_bg);
            viewHolder.btnCategory.setTextColor(getResources().getColor(R.color.neutral));
          }
        }
        else if (cat_Type.equals("1")) {
          if (key.equals(selectedType)) {
            viewHolder.btnCategory.setBackgroundResource(R.drawable.block_green_border_bg_selector);
            viewHolder.btnCategory.setTextColor(Color.WHITE);
          }
          else {
            viewHolder.btnCategory.setBackgroundResource(R.drawable.green_border_bg_square);
            viewHolder.btnCategory.setTextColor(getResources().getColor(R.color.safe));
          }
        }
        else if (cat_Type.equals("2")) {
          if (key.equals(selectedType)) {
            viewHolder.btnCategory.setBackgroundResource(R.drawable.block_red_border_bg_selector);
            viewHolder.btnCategory.setTextColor(Color.WHITE);
          }
          else {
            viewHolder.btnCategory.setBackgroundResource(R.drawable.block_red_border_bg);
            viewHolder.btnCategory.setTextColor(getResources().getColor(R.color.spam));
          }
        }

        // The tag carries the report type id read back on click
        viewHolder.btnCategory.setTag(key);
      }
    }

    /**
     * The click listener is attached once per holder and reads the tag at click time, so a
     * recycled holder reports the id of the position it currently shows.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
      private LinearLayout llButton;
      private Button btnCategory;

      public ItemViewHolder(View itemView) {
        super(itemView);
        llButton = itemView.findViewById(R.id.llButton);
        btnCategory = itemView.findViewById(R.id.btnCategory);

        btnCategory.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            selectedType = (String) v.getTag();
            Log.i("selectedType", "selectedType :: " + selectedType);
            // Rebinding every tile clears the old highlight before the company screen opens.
            notifyDataSetChanged();
            updateCompanyState();
          }
        });
      }
    }
  }
}
