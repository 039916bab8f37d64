/*
 * Searches the system contacts and the call log held in RecentFragment.recentLogs as the user
 * types, and shows the matches in one sectioned list. Text changes are debounced through a Handler
 * and a Runnable into getPostListResponse. That method rebuilds the shared searchResults list in
 * three parts: contact matches, then call-log matches under their date headers, then a "-1" marker
 * when the query is all digits. fillupAdapter hands the list to a ContactAdapter. The section
 * callback uses position_rectent and the "-1" marker to place the headers. Leaving the search bar,
 * pressing back or tapping its back button closes the screen.
 */
package com.soldato.whocalled.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mancj.materialsearchbar.MaterialSearchBar;
import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.ContactAdapter;
import com.soldato.whocalled.database.ContactLoader;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.ui.fragment.RecentFragment;
import com.soldato.whocalled.util.RecyclerSectionItemDecoration;
import com.soldato.whocalled.util.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Display results of a user search to system contacts
 */
public class ContactSearchActivity extends AppCompatActivity implements MaterialSearchBar.OnSearchActionListener {

    private static final String TAG = "SearchActivity";
    MaterialSearchBar searchBar;
    /**
     * Runs the latest query after the debounce delay; an empty query clears the results and hides
     * both the list and the no-content view.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(search_last)) {
                getPostListResponse();

            } else {
                searchResults.clear();
                findViewById(R.id.rl_no_content).setVisibility(View.GONE);
                if (recyclerView != null)
                    recyclerView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Created on the main thread during construction, so the debounced search runs on the UI
     * thread.
     */
    Handler handler = new Handler();
    LinearLayoutManager linearLayoutManager;
    /**
     * Index where the call-log part begins, equal to the number of contact results; the section
     * callback reads it.
     */
    int position_rectent;
    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private List<Object> searchResults = new ArrayList<>();
    private String search_last = "";
    private View.OnClickListener onContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag must hold the contact id as a long, or the cast throws.
            long id = (long) v.getTag();

            ContactLoader.openContactById(ContactSearchActivity.this, id);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);


        searchBar = findViewById(R.id.searchBar);
        searchBar.setOnSearchActionListener(this);



        searchBar.setNavIconTint(getResources().getColor(R.color.black));

        // Swaps the cursor drawable by reflection on a TextView field; any failure is swallowed
        // and the default cursor stays.
        try {
            searchBar.setRoundedSearchBarEnabled(true);

            EditText editText = searchBar.getSearchEditText();
            editText.setCursorVisible(true);


            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(editText, R.drawable.search_cursor);
        } catch (Exception e) {

        }
        searchBar.setClearIconTint(getResources().getColor(R.color.black));
        searchBar.setHint("Search by name or number");
        Log.d("LOG_TAG", getClass().getSimpleName() + ": text " + searchBar.getText());
        searchBar.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change cancels the pending search and reposts it 100 ms later. Typing "ab"
                // quickly therefore runs one search for "ab", not one for "a".
                search_last = s.toString().trim();
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 100);
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        searchBar.enableSearch();
        recyclerView = findViewById(R.id.list);


    }

    @Override
    public void onSearchStateChanged(boolean enabled) {

        // Collapsing the search bar closes the screen.
        if (!enabled) {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        Utilities.hideKeyboard(this);
        finish();
    }

    @Override
    public void onSearchConfirmed(CharSequence text) {

        // Confirming searches at once, without the debounce; an empty confirm only clears and
        // hides the list.
        if (!TextUtils.isEmpty(text)) {
            Utilities.hideKeyboard(this);
            search_last = text.toString().trim();
            getPostListResponse();
        } else {
            searchResults.clear();
            if (recyclerView != null)
                recyclerView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onButtonClicked(int buttonCode) {


        if (buttonCode == MaterialSearchBar.BUTTON_BACK) {
            Utilities.hideKeyboard(this);
            finish();
        }
    }

    /**
     * Collect the system contacts and call log entries that match the search phrase
     */
    private void getPostListResponse() {
        findViewById(R.id.rl_no_content).setVisibility(View.GONE);
        ContactLoader contactLoader = new ContactLoader(this);
        if (searchResults != null)
            searchResults.clear();
        // The loader's results are added after clearing, so the list is rebuilt from scratch on
        // every search.
        searchResults.addAll(contactLoader.getContactsSearch(search_last, false));

        // Drops every String from the contact results, so the contact part holds only non-String
        // items and position_rectent counts those items.
        Iterator<Object> iter = searchResults.iterator();
        while (iter.hasNext()) {
            if (iter.next() instanceof String)
                iter.remove();
        }


        position_rectent = searchResults.size();
        Log.e("size before", searchResults.size() + "");


        // Original numbers already added; a later log entry with the same number is skipped, so
        // each number appears once.
        ArrayList<String> type_numb = new ArrayList<>();
        // Strips '+' and spaces, e.g. "+1 555 0100" becomes "15550100". Numbers are matched against
        // that stripped text, names against the typed text, ignoring case.
        String manu_number = search_last.replaceAll("\\+", "").replaceAll(" ", "");

        if (RecentFragment.recentLogs != null) {
            String lastDate = "";
            boolean needAgree = false;

            // Walks the log in order, appending each date header and then its matching entries.
            // needAgree records whether the current header got a match. For ["Today", A(match),
            // "Yesterday", B(no match)], "Yesterday" is added, nothing follows it, and it is
            // removed after the loop, leaving "Today", A.
            for (int i = 0; i < RecentFragment.recentLogs.size(); i++) {
                Object object = RecentFragment.recentLogs.get(i);
                if (object instanceof String) {
                    // Before a new header is added, the previous one is removed if it got no
                    // match; i != 0 skips this when no header exists yet.
                    if (!needAgree && i != 0) {
                        searchResults.remove(lastDate);
                    }
                    searchResults.add(object);
                    lastDate = (String) object;
                    needAgree = false;
                }
                if (object instanceof RecentLog) {
                    RecentLog recentLog = (RecentLog) object;
                    if (!type_numb.contains(recentLog.getOriginal_number() + "")) {

                        // The name is tried first, against the typed text ignoring case; only if
                        // it fails is the number tested for containing the stripped text.
                        if (!TextUtils.isEmpty(recentLog.getName()) && recentLog.getName().toLowerCase().contains(search_last.toLowerCase())) {
                            searchResults.add(recentLog);
                            type_numb.add(recentLog.getOriginal_number());
                            needAgree = true;
                        } else if (!TextUtils.isEmpty(recentLog.getOriginal_number()) && recentLog.getOriginal_number().contains(manu_number)) {
                            searchResults.add(recentLog);
                            type_numb.add(recentLog.getOriginal_number());
                            needAgree = true;
                        }

                    }
                }

            }
            if (!needAgree) {
                searchResults.remove(lastDate);
            }
        }


        boolean isNumeric = false;
        try {
            // isDigitsOnly on the stripped text decides whether the "-1" marker is appended at the
            // end for the actions section.
            isNumeric = TextUtils.isDigitsOnly(manu_number);
            Log.e("isNumeric", isNumeric + "");

        } catch (Exception ex) {

        }

        if (isNumeric) {
            searchResults.add("-1");
        }
        Log.e("size after", searchResults.size() + "");

        fillupAdapter();


    }


    /**
     * Utility functions to show and hide a loading indicator
     */

    public void showDialogue() {
        findViewById(R.id.rl_progress).setVisibility(View.VISIBLE);
    }

    public void dismissDialogue() {
        findViewById(R.id.rl_progress).setVisibility(View.GONE);
    }


    /**
     * Create an adapter if needed. Update items and notify.
     */
    private void fillupAdapter() {
        // An empty result list shows the no-data message instead of the list.
        if (searchResults != null && searchResults.size() > 0) {
            findViewById(R.id.rl_no_content).setVisibility(View.GONE);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            // Adapter and decoration are created once. Later searches refill the same searchResults
            // instance, which the section callback reads directly.
            if (adapter == null) {
                adapter = new ContactAdapter(this, onContactListener);
                adapter.setSearch(search_last);
                adapter.setItems(searchResults);

                linearLayoutManager = new LinearLayoutManager(this);
                linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                recyclerView.setLayoutManager(linearLayoutManager);
                RecyclerSectionItemDecoration sectionItemDecoration =
                        new RecyclerSectionItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                                true,
                                getSectionCallback(searchResults));
                recyclerView.addItemDecoration(sectionItemDecoration);
                recyclerView.setAdapter(adapter);


            } else {
                adapter.setSearch(search_last);
                adapter.setItems(searchResults);
                adapter.notifyDataSetChanged();
            }
        } else {
            noDataLayout("No data available for this keyword. try something else.");
        }
    }


    /**
     * isSection is true at 0, at position_rectent, and at the "-1" marker; the headers are chosen
     * in that order of checks. With 3 contacts, call-log items at 3 to 6 and "-1" at 7, the
     * headers sit at 0 ("Contacts"), 3 ("Call log") and 7 ("Possible Actions"). The callback reads
     * the searchResults field directly.
     */
    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final List<Object> people) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                return position == 0 || position == position_rectent || (searchResults.get(position) instanceof String && ((String) searchResults.get(position)).equalsIgnoreCase("-1"));
            }


            @Override
            public CharSequence getSectionHeader(int position) {
                if (searchResults.get(position) instanceof String && ((String) searchResults.get(position)).equalsIgnoreCase("-1"))
                    return "Possible Actions";
                else if (position >= position_rectent) {
                    return "Call log search results";
                }
                if (position >= 0) {
                    return "Contacts search results";
                }

                return "";

            }


        };
    }


    /**
     * Only the first string argument is shown.
     */
    private void noDataLayout(String... text) {
        findViewById(R.id.rl_no_content).setVisibility(View.VISIBLE);
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.txt_no)).setText(text[0]);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A search still waiting for its 100 ms is dropped. Then the result list and view
        // references are cleared and released.
        handler.removeCallbacks(runnable);
        if (searchResults != null) {
            searchResults.clear();
            searchResults = null;
        }
        recyclerView = null;
        linearLayoutManager = null;
    }


}
