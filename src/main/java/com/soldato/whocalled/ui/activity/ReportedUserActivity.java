/*
 * Shows the reports filed against one phone number. onCreate reads a serialized RecentLog from the
 * "details" extra and keeps its number, which setToolBar uses as the title and getData uses to
 * build a GET request queued through Volley while a progress dialog is shown. On success, Gson
 * maps the JSON into ReviewInfo. A non-empty review list is stored in the reviews field and
 * setUpAdapter binds it to the RecyclerView through ListAdapter; otherwise a no-content panel is
 * shown. ListAdapter reads the shared reviews field directly, so it is only created after that
 * field has been assigned.
 */
package com.soldato.whocalled.ui.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.Review;
import com.soldato.whocalled.entity.ReviewInfo;
import com.soldato.whocalled.util.Constants;
import com.soldato.whocalled.util.DividerItemDecoration;
import com.soldato.whocalled.util.GsonUtil;
import com.soldato.whocalled.util.TimeAgo;
import com.soldato.whocalled.util.Utilities;

import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class ReportedUserActivity extends AppCompatActivity {
    /**
     * Starts as an empty string, so the toolbar title and getData still get a non-null value when
     * no "details" extra is present.
     */
    private String number = "";
    private RecentLog selectedRecentLog;
    /**
     * Stays null until a response with at least one review arrives; ListAdapter dereferences it,
     * which is why the adapter is only built from onResponse.
     */
    private List<Review> reviews = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reported_user);
        // setStatusBarColor exists only from API 21, so the status bar colour is applied only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without this key, number stays empty and getData still runs with it.
            if (bundle.containsKey("details")) {
                selectedRecentLog = (RecentLog) bundle.getSerializable("details");
                number = selectedRecentLog.getNumber();
            }
        }
        // Order matters: number must be read from the extras first, because setToolBar uses it as
        // the title and getData builds the request from it.
        setToolBar();
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up button closes the screen, like the toolbar navigation listener below.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(number);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title is rewrapped in a SpannableString with a white colour span covering its full
        // length, from 0 to text.length(), and then set back.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back_btn));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called only from onResponse, after reviews holds a non-empty list. If the divider drawable
     * cannot be built, the exception is printed and the list is shown without dividers.
     */
    private void setUpAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        final ListAdapter listAdapter = new ListAdapter();
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        try {
            recyclerView.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null), false, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
        recyclerView.setAdapter(listAdapter);
    }

    /**
     * Adapter over the activity's reviews list with a single row layout; the row count and the
     * bound data come straight from that field.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Returned for every position by getItemViewType, so every row uses ItemViewHolder.
         */
        private final int TYPE_ITEM = 2;

        @Override
        public int getItemCount() {
            return reviews.size();
        }

        public Object getItem(int position) {
            return reviews.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reported_list_new, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            if (holder1 instanceof ItemViewHolder) {
                ItemViewHolder holder = (ItemViewHolder) holder1;
                // A category missing from REPORT_TYPE_MAP yields null, which is passed on to the
                // title view.
                Review reviewInfo = reviews.get(position);
                String strReportType = Constants.REPORT_TYPE_MAP.get(reviewInfo.getCategory());
                // timecreate is a string parsed as a long before TimeAgo formats it; a non-numeric
                // value throws NumberFormatException here.
                holder.tv_time.setText(TimeAgo.getTimeAgo(Long.parseLong(reviewInfo.getTimecreate())));
                holder.tvTitle.setText(strReportType);

                // Type "1" shows the positive icon, "2" the negative and "0" the neutral one; any
                // other value leaves the image view as it was.
                if (reviewInfo.getType().equalsIgnoreCase("1"))
                    holder.iv_block_type.setImageResource(R.drawable.ic_report_positive);
                else if (reviewInfo.getType().equalsIgnoreCase("2"))
                    holder.iv_block_type.setImageResource(R.drawable.ic_report_negative);
                else if (reviewInfo.getType().equalsIgnoreCase("0"))
                    holder.iv_block_type.setImageResource(R.drawable.ic_report_nutral);

                // An empty comment is replaced with fixed placeholder text rather than leaving the
                // row blank.
                holder.tvDesc.setText(reviewInfo.getComment().isEmpty() ? "Review without comment" : reviewInfo.getComment());
            }
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_ITEM;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_time, tvDesc, tvTitle;
            private ImageView iv_block_type;

            public ItemViewHolder(View v) {
                super(v);
                tv_time = v.findViewById(R.id.tv_time);
                iv_block_type = v.findViewById(R.id.block_type);
                tvTitle = v.findViewById(R.id.tv_title);
                tvDesc = v.findViewById(R.id.tv_desc);
            }
        }
    }

    private void getData() {
        Phonenumber.PhoneNumber phoneNumber = null;
        String countryCode = "";
        try {
            // Any parse failure is swallowed, leaving phoneNumber null or countryCode empty so the
            // fallbacks below apply.
            phoneNumber = Utilities.parseContact(this, number);
            countryCode = Utilities.getCountryIsoForCode(this, phoneNumber.getCountryCode());
        } catch (Exception ignored) {
        }
        // If the parsed country calling code gives no ISO code, the device's country ISO from
        // getCountryIso is used instead.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Utilities.getCountryIso(this);
        }
        String localNumber = "";
        String contactNumber = number;
        // Fall back to the raw number when it could not be parsed
        if (phoneNumber != null && !TextUtils.isEmpty("" + phoneNumber.getNationalNumber())) {
            // getNationalNumber is a long, so the concatenated string is never empty; this branch
            // is taken whenever parsing produced a number. For example, +44 20 7946 0000 gives
            // 2079460000, without the country code.
            localNumber = "" + phoneNumber.getNationalNumber();
        } else {
            localNumber = contactNumber;
        }

        // The path carries the local number first and then the country ISO code.
        String url = "https://api.callerid.example/number/" + localNumber + "/" + countryCode;
        Log.e("Emergency", "" + url);
        // The dialog stays up until the success or error callback dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...Please wait");
        pDialog.show();

        int method = Request.Method.GET;

        // A GET request with no JSON body; Volley delivers both callbacks on the main thread,
        // where the views are updated.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        Log.d("onErrorResponse", response.toString());

                        try {
                            // The dialog is dismissed before parsing, so it goes away even if
                            // parsing throws.
                            pDialog.dismiss();
                            // The response is cast to JSONObject and turned back into a string so
                            // that Gson can map it.
                            JSONObject jsonObject = (JSONObject) response;
                            ReviewInfo reviewInfo = new ReviewInfo();
                            // The new ReviewInfo instance only supplies the target class to Gson;
                            // the result replaces it and may be null.
                            reviewInfo = GsonUtil.getInstant().fromJson(jsonObject.toString(), reviewInfo.getClass());
                            // A null ReviewInfo, a null list and an empty list all lead to the
                            // no-content panel.
                            if (reviewInfo != null && reviewInfo.getReviews() != null && reviewInfo.getReviews().size() > 0) {
                                reviews = reviewInfo.getReviews();
                                setUpAdapter();
                            } else {
                                findViewById(R.id.rl_no_content).setVisibility(View.VISIBLE);
                                TextView text = findViewById(R.id.txt_no);
                                text.setText("No Report available.");
                            }
                        } catch (Exception e) {
                            // A parsing or binding failure is only printed; neither the list nor
                            // the no-content panel is shown.
                            e.printStackTrace();
                        }

                    }
                }, error -> {
            Timber.d("Error: " + error.getMessage());
            // On error only the dialog is dismissed; neither the list nor the no-content panel is
            // shown.
            pDialog.dismiss();

        } ) {
        };

        // The request goes through the application-wide queue held by App.
        App.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
