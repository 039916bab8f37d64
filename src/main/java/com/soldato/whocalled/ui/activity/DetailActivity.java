/*
 * Shows one number's details: it looks the number up among the contacts for a name and photo,
 * reads the call log for its calls, and on every resume reads the local database for the user's
 * report or the community's spam record to pick a rating icon. The report found on resume is kept
 * in a field and handed to the rating screen from the options menu, so the rating screen sees the
 * report as it stood when this screen last came to the front. The call history is built once in
 * onCreate and is not refreshed later.
 */
package com.soldato.whocalled.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.DetailListAdapter;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.Reports;
import com.soldato.whocalled.entity.SpamNumber;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.ContactUtils;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;

/**
 * One number's details, from the RecentLog in the "details" extra: its name, number, photo and
 * rating, and its calls from the call log under date headers. Its options rate the number or show
 * its reviews.
 */
public class DetailActivity extends AppCompatActivity {
    RecyclerView mCallHistory;
    ConstraintLayout layoutNoData;
    TextView tvNoDataTitle;
    ImageView ivPic;
    ImageView imgPlaceHolder;
    ImageView imgRatingType;
    LinearLayout llAbove;
    RelativeLayout layNormal;
    ImageView imgBack;
    ImageView imgMoreOption;
    TextView tv_phone_no;
    TextView tv_title;

    /**
     * Comes from the "details" extra in onCreate; onResume and the menu read it, so the activity
     * cannot run without that extra.
     */
    private RecentLog details;
    /**
     * The user's own report for this number, or null. It is set on each resume and passed to the
     * rating screen when it exists.
     */
    private Reports report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ButterKnife.bind(this);
        details = (RecentLog) getIntent().getSerializableExtra("details");

        String number = details.getNumber();
        Contact contact = ContactUtils.getContactByPhoneNumber(this, number, true);
        // A contact's name wins over the name carried in the log entry. When both are empty, the
        // title falls back to the raw number.
        String name = !TextUtils.isEmpty(contact.getName()) ? contact.getName() : details.getName();
        tv_title.setText(TextUtils.isEmpty(name) ? number : name);
        tv_phone_no.setText(number);
        if (contact.getPhotoUri() != null) {
            ivPic.setImageURI(Uri.parse(contact.getPhotoUri()));
            imgPlaceHolder.setVisibility(View.GONE);
        } else {
            ivPic.setVisibility(View.GONE);
            // Without a contact id, the placeholder is seeded from the number's digits. The "0"
            // prefix gives parseLong at least one digit to read, so the same number always gets
            // the same placeholder.
            long id = contact.getId() > 0 ? contact.getId() : Long.parseLong("0" + CommonFunctions.replaceSpecialCharacterFromNumber(number));
            imgPlaceHolder.setImageDrawable(CommonFunctions.getPlaceHolderConfig(this, name, id));
        }
        imgBack.setOnClickListener(v -> finish());
        imgMoreOption.setOnClickListener(this::showOptions);

        // The adapter gets its rows only through setItems: date strings mixed with RecentLog
        // calls, as getCallHistory builds them.
        DetailListAdapter adapter = new DetailListAdapter(this, null, null);
        adapter.setItems(getCallHistory(number));
        mCallHistory.setLayoutManager(new LinearLayoutManager(this));
        mCallHistory.setAdapter(adapter);
        // An empty history, for example when call-log permission is missing, swaps the list for
        // the no-data layout.
        boolean empty = adapter.getItemCount() == 0;
        mCallHistory.setVisibility(empty ? View.GONE : View.VISIBLE);
        layoutNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
        tvNoDataTitle.setText(R.string.no_call_history);
    }

    /**
     * Shows the user's own rating of the number, else the community's; it may have changed on the
     * rating screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Phonenumber.PhoneNumber phoneNumber = Utilities.parseContact(this, details.getNumber());
        // -1 stands for no rating. It falls through to the range check below, which hides the
        // icon.
        int rating = -1;
        if (phoneNumber != null) {
            String countryCode = String.valueOf(phoneNumber.getCountryCode());
            String nationalNumber = String.valueOf(phoneNumber.getNationalNumber());
            DatabaseHandler db = new DatabaseHandler(this);
            report = db.getReport(countryCode, details.getNumber(), nationalNumber);
            SpamNumber spamNumber = db.getSpamNumberByPhone(countryCode, nationalNumber, true);
            // The user's own report takes precedence. The community rating is used only when there
            // is no report and the spam record has at least one review.
            if (report != null) {
                rating = Integer.parseInt(report.getReport_cat_type());
            } else if (spamNumber != null && spamNumber.getCount() > 0) {
                rating = spamNumber.getRating();
            }
        }
        // The icons are indexed by rating: 0 neutral, 1 safe, 2 spam. These are the same codes
        // showOptions sends as "type".
        int[] icons = {R.drawable.ic_nuetral_tag_icon, R.drawable.ic_positive_tag_icon, R.drawable.ic_spam_tag_icon};
        // Any value outside 0..2, including -1, hides the icon instead of indexing past the array.
        // For example, rating 2 shows the spam icon, and rating 3 hides it.
        boolean rated = rating >= 0 && rating < icons.length;
        imgRatingType.setVisibility(rated ? View.VISIBLE : View.GONE);
        if (rated) {
            imgRatingType.setImageResource(icons[rating]);
        }
    }

    /**
     * The calls with this number, newest first, each day under its date.
     */
    private List<Object> getCallHistory(String number) {
        List<Object> history = new ArrayList<>();
        // Without READ_CALL_LOG the list stays empty, and onCreate then shows the no-data layout.
        if (!Utilities.checkPermissionsGranted(this, Manifest.permission.READ_CALL_LOG)) {
            return history;
        }
        String nationalNumber = Utilities.getParsedNumber(this, number);
        // Every call-log row is read newest first. Matching happens here, not in the query: each
        // row's number goes through getParsedNumber and is compared with this number's parsed
        // form. The try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
                CallLog.Calls.DATE + " DESC")) {
            // Holds the date string of the last header added. Because rows arrive sorted by date,
            // each day's calls come one after another.
            String day = "";
            while (cursor != null && cursor.moveToNext()) {
                String rowNumber = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                if (rowNumber == null || !nationalNumber.equals(Utilities.getParsedNumber(this, rowNumber))) {
                    continue;
                }
                RecentLog call = new RecentLog(details.getName(), rowNumber,
                        cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)), 1, "", -1);
                // A header is added only when the day changes. For example, calls on day A, day A,
                // day B give [A, call, call, B, call].
                if (!day.equals(call.getStrDate())) {
                    day = call.getStrDate();
                    history.add(day);
                }
                history.add(call);
            }
        }
        return history;
    }

    private void showOptions(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_detail, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_reviews) {
                startActivity(new Intent(this, ReportedUserActivity.class).putExtra("details", details));
                return true;
            }
            // Each menu item other than reviews opens the rating screen with a type code: safe
            // gives "1", spam gives "2", and any other item gives "0". These match the icon order
            // in onResume.
            String type = id == R.id.action_rate_safe ? "1" : id == R.id.action_rate_spam ? "2" : "0";
            Intent intent = new Intent(this, BlockUserActivity.class)
                    .putExtra("details", details)
                    .putExtra("type", type);
            // The report is passed so the rating screen can show the user's existing report. It is
            // omitted when onResume found none.
            if (report != null) {
                intent.putExtra("report", report);
            }
            startActivity(intent);
            return true;
        });
        popup.show();
    }
}
