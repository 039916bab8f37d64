/*
 * Covers the number details screen and the reporting flow. DetailActivity lists calls from the
 * fake call log and shows the stored rating, BlockUserActivity lists report categories, and
 * CompanyActivity submits a report and returns a result. ReportedUserActivity lists the server's
 * reviews. The report helper chains the three reporting screens by hand, passing the started
 * intent and the result between them, and later checks read DatabaseHandler to see how each report
 * moved the stored votes and rating.
 */
package com.soldato.whocalled.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.TestSupport;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.Reports;
import com.soldato.whocalled.entity.SpamNumber;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NumberDetailsTest {
    private static final String NUMBER = "+33612345678";
    /**
     * This RecentLog for NUMBER is the "details" extra that every screen here receives.
     */
    private final RecentLog details = new RecentLog("", NUMBER, 1, 0, System.currentTimeMillis(), 1, "", -1);

    /**
     * Measures with an unspecified size and lays the list out at 1000 by 3000 pixels, so the
     * RecyclerView binds rows and findViewHolderForAdapterPosition returns holders for rows inside
     * that area.
     */
    private static RecyclerView laidOut(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    @Test
    public void detailsShowTheCallsAndRatingAndOfferTheRatingScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TestSupport.FakeProvider provider = TestSupport.installProviders();
        long now = System.currentTimeMillis();
        // Three calls: NUMBER one second ago, another number, and a national-format form of NUMBER
        // three days back (3 * 24 * 3600 * 1000 = 259,200,000 ms, computed as long).
        provider.addCall(NUMBER, now - 1000, 75, CallLog.Calls.INCOMING_TYPE);
        provider.addCall("+12025550101", now - 2000, 10, CallLog.Calls.OUTGOING_TYPE);
        provider.addCall("0612345678", now - 3 * 24 * 3600 * 1000L, 0, CallLog.Calls.MISSED_TYPE);
        // This stored spam record is what makes the rating icon the spam tag.
        SpamNumber spam = new SpamNumber(NUMBER, 3, 0, 3, 0, 9, "", 2, "33", "612345678");
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addSpamNumber(spam);

        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("details", details)).setup().get();
        assertEquals(NUMBER, ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(R.drawable.ic_spam_tag_icon, shadowOf(((ImageView) screen.findViewById(R.id.imgRatingType)).getDrawable()).getCreatedFromResId());
        RecyclerView calls = laidOut(screen, R.id.recycler_view);
        // The adapter reports four items, and the row at position 1 must be the incoming call.
        assertEquals(4, calls.getAdapter().getItemCount());
        View first = calls.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Incoming", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutNoData).getVisibility());

        screen.findViewById(R.id.imgMoreOption).performClick();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Item 2 of the more-options menu opens BlockUserActivity with type "2" and the same
        // details.
        options.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent rate = shadowOf(screen).getNextStartedActivity();
        assertEquals(BlockUserActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("2", rate.getStringExtra("type"));
        assertEquals(NUMBER, ((RecentLog) rate.getSerializableExtra("details")).getNumber());
    }

    @Test
    public void aNumberWithoutCallsShowsTheEmptyState() {
        // With no fake call log and no READ_CALL_LOG, the screen shows its empty state and hides
        // the rating icon.
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("details", details)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutNoData).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.imgRatingType).getVisibility());
    }

    /**
     * Walks one report through three screens. It picks the category whose button tag equals
     * category; the last match wins, and with no match position stays -1 and no holder is found.
     * It takes the intent the click started for a result, builds CompanyActivity from it and
     * submits a comment. It then hands that result back to the category screen, which must finish
     * with RESULT_OK.
     */
    private void report(String type, String category) throws Exception {
        Intent intent = new Intent().putExtra("details", details).putExtra("type", type);
        BlockUserActivity categories = Robolectric.buildActivity(BlockUserActivity.class, intent).setup().get();
        RecyclerView grid = laidOut(categories, R.id.recycler_view);
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            if (category.equals(grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btnCategory).getTag())) {
                position = i;
            }
        }
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btnCategory).performClick();
        Intent companyIntent = shadowOf(categories).getNextStartedActivityForResult().intent;
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, companyIntent).setup().get();
        // The company name field is shown only for category "4".
        assertEquals(category.equals("4") ? View.VISIBLE : View.GONE, company.findViewById(R.id.etCompanyName).getVisibility());
        ((EditText) company.findViewById(R.id.etComments)).setText("They called twice");
        company.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(company::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(company).getResultCode());
        shadowOf(categories).receiveResult(companyIntent, Activity.RESULT_OK, shadowOf(company).getResultIntent());
        assertTrue(categories.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
    }

    @Test
    public void aReportIsPostedStoredAndMovesTheNumbersVote() throws Exception {
        StubServer server = TestSupport.startServer();
        BlockUserActivity spamCategories = Robolectric.buildActivity(BlockUserActivity.class,
                new Intent().putExtra("details", details).putExtra("type", "2")).setup().get();
        assertEquals(4, laidOut(spamCategories, R.id.recycler_view).getAdapter().getItemCount());
        assertEquals("Spam", ((Button) laidOut(spamCategories, R.id.recycler_view).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.btnCategory)).getText().toString());

        // The first report (type "2", category "9") is stored as type "2". It gives one negative
        // vote and rating 2, both under the full number and under country code plus national
        // number. The server's /Review post carries category 9 and country FR.
        report("2", "9");
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        assertEquals("2", db.getReport("33", NUMBER, "612345678").getReport_cat_type());
        SpamNumber spam = db.getSpamNumberByPhone("", NUMBER, false);
        assertEquals(1, spam.getNegativeCount());
        assertEquals(2, spam.getRating());
        assertEquals(1, db.getSpamNumberByPhone("33", "612345678", true).getNegativeCount());
        assertEquals("9", server.posted("/Review").get(0).get("category"));
        assertEquals("FR", server.posted("/Review").get(0).get("country"));

        // A second report for the same number, now type "1", replaces the vote: 0 negative, 1
        // positive, rating 1.
        report("1", "4");
        spam = db.getSpamNumberByPhone("", NUMBER, false);
        assertEquals(0, spam.getNegativeCount());
        assertEquals(1, spam.getPositiveCount());
        assertEquals(1, spam.getRating());

        // Reports added straight to the database leave the positive count at 1. For another stored
        // number, a type "2" report in category 9 yields rating 2 and category average 9.
        db.addReport(new Reports("3", NUMBER, "2", "9", "", ""));
        db.addReport(new Reports("4", NUMBER, "1", "2", "", ""));
        assertEquals(1, db.getSpamNumberByPhone("", NUMBER, false).getPositiveCount());
        db.addSpamNumber(new SpamNumber("+33612345670", 1, 0, 0, 1, 12, "", 0, "33", "612345670"));
        db.addReport(new Reports("5", "+33612345670", "2", "9", "", ""));
        spam = db.getSpamNumberByPhone("33", "612345670", true);
        assertEquals(2, spam.getRating());
        assertEquals(9, spam.getCategoryAverage());
        server.stop();
    }

    @Test
    public void aFailedReportSaysSo() throws Exception {
        // The stub answers every request with status "0". When CompanyActivity, built directly
        // from these extras, submits, the error toast appears and the screen stays open.
        HttpServer refusing = TestSupport.answerAll("{\"status\":\"0\",\"msg\":\"refused\"}");
        Intent intent = new Intent().putExtra("details", details).putExtra("type", "2").putExtra("cat_Type", "2").putExtra("selectedType", "9");
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
        company.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(() -> "Error in blocking user. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!company.isFinishing());
        refusing.stop(0);
    }

    @Test
    public void reviewsOfANumberAreListed() throws Exception {
        StubServer server = TestSupport.startServer();
        ReportedUserActivity reviews = Robolectric.buildActivity(ReportedUserActivity.class,
                new Intent().putExtra("details", details)).setup().get();
        // The test waits until the list has an adapter before laying it out and counting rows.
        TestSupport.waitFor(() -> ((RecyclerView) reviews.findViewById(R.id.recycler_view)).getAdapter() != null);
        RecyclerView list = laidOut(reviews, R.id.recycler_view);
        // Two reviews are expected: the first shows its category title, a time ending in "days
        // ago" and the negative icon, and the second, without a comment, shows the placeholder
        // text.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Scam", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tv_time)).getText().toString().endsWith("days ago"));
        assertEquals(R.drawable.ic_report_negative, shadowOf(((ImageView) first.findViewById(R.id.block_type)).getDrawable()).getCreatedFromResId());
        assertEquals("Review without comment",
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_desc)).getText().toString());

        RecentLog unknown = new RecentLog("", "+33699999999", 1, 0, 0, 1, "", -1);
        // A number without reviews shows the no-content layout and its message.
        ReportedUserActivity none = Robolectric.buildActivity(ReportedUserActivity.class, new Intent().putExtra("details", unknown)).setup().get();
        TestSupport.waitFor(() -> none.findViewById(R.id.rl_no_content).getVisibility() == View.VISIBLE);
        assertEquals("No Report available.", ((TextView) none.findViewById(R.id.txt_no)).getText().toString());
        server.stop();
    }
}
