/*
 * Shows the device call log as a list grouped under date headers, with a horizontal strip of the
 * most frequent callers above it, and lets selected entries be deleted through an action mode.
 * tryGetCallLogs clears the running load's flag and replaces the Worker thread. After 200 ms it
 * calls getCallLogs, which posts a job that reads RecentLoader's cursor, resolves names, report
 * categories and types, and fills the static recentLogs list. The job sends messages to handlerUI
 * on the main looper: a Boolean switches between list and empty state, and a RecentLog makes
 * setData push the list to the adapter. When the job ends, getFrequentCall counts entries per name
 * or number and fills the strip. onResume chooses between a full reload and a check of the newest
 * row id, and schedules removal of a duplicated newest call log row.
 */
package com.soldato.whocalled.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.RecenAdapter;
import com.soldato.whocalled.adapter.TopRecentAdapter;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.database.PreferenceSettings;
import com.soldato.whocalled.database.RecentLoader;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.entity.Reports;
import com.soldato.whocalled.service.NotificationBlocker;
import com.soldato.whocalled.ui.activity.DetailActivity;
import com.soldato.whocalled.ui.activity.MainActivity;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.ContactUtils;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class RecentFragment extends Fragment {

    /**
     * Shared static list holding String date headers, each followed by the RecentLog rows of that
     * day in cursor order. The worker thread replaces it and appends to it, while the main thread
     * reads it in setData, getFrequentCall and getLastRecord. Index 0 holds a header whenever the
     * list is not empty.
     */
    public static List<Object> recentLogs;
    /**
     * Set by onCallListener after a call is started; while it is true, onResume does a full reload
     * instead of only comparing the newest id.
     */
    public static boolean needRefresh;
    private String mTitle;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Action mode in progress, or null; onDestroyActionMode clears it and finishActionMode
     * finishes it when present.
     */
    public ActionMode mMode;
    private RecenAdapter recenAdapter;
    View rootView;
    private Context context;
    /**
     * Voicemail numbers of the call-capable accounts, appended on every load without clearing;
     * rows whose number is contained here get the voicemail name and type 551.
     */
    public static ArrayList<String> allVoiceMailList = new ArrayList<>();
    private RecyclerView recycler_view_recent;
    TopRecentAdapter topRecentAdapter;
    /**
     * Top callers, at most one RecentLog per distinct name or number, rebuilt by getFrequentCall;
     * onRecentItemClickListener indexes it by the position stored in the clicked view's tag.
     */
    ArrayList<Object> finalRecent = new ArrayList<>();
    PreferenceSettings preferenceSettings;
    /**
     * Thread that runs the load job; tryGetCallLogs replaces it and onDestroy quits it.
     */
    Worker worker = new Worker("listupdate");
    /**
     * Flag of the newest load; tryGetCallLogs clears it before starting another one, so the old
     * job stops adding rows.
     */
    AtomicBoolean isAllowToAddCalls = new AtomicBoolean(true);

    /**
     * Runs on the main looper, so worker results touch views only here. A RecentLog message
     * triggers setData, and a Boolean message triggers setList. Any other object, such as the
     * "STOP" string, matches neither case and is ignored.
     */
    private final Handler handlerUI = new Handler(Looper.getMainLooper()) {

        // Our update UI
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof RecentLog) {
                setData();
            } else if (msg.obj instanceof Boolean) {
                setList((Boolean) msg.obj);
            }
        }
    };

    /**
     * Stores the title and a context on a new instance; onAttach later replaces the context with
     * the one the fragment is attached to.
     */
    public static RecentFragment getInstance(String title, Context context) {
        RecentFragment recentFragment = new RecentFragment();
        recentFragment.mTitle = title;
        recentFragment.context = context;
        return recentFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.e("Recent onAttach");
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.e("Recent onDetach");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.e("Recent onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops a job that has not started yet; a job already running keeps
        // going until it returns.
        worker.quit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceSettings = new PreferenceSettings(getActivity());
        // Each new fragment empties the shared list, so the next onResume finds it empty and does
        // a full load unless needRefresh is set.
        recentLogs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the existing view when there is one instead of inflating the layout again.
        rootView = getView() == null ? inflater.inflate(R.layout.fragment_recent, container, false) : getView();

        Timber.e("New " + mTitle);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.e("Recent onActivityCreated");
        // Needs the inflated view, because setCallLogButton looks up its button through getView.
        checkShowButton();
        mLayoutManager = new LinearLayoutManager(context);
        // Main list adapter; selection state lives in its selectedCallLogs map, which the action
        // mode and the delete step both read.
        recenAdapter = new RecenAdapter(getActivity(), onCallListener, this);
        mRecyclerView = getView().findViewById(R.id.recycler_view);
        mRecyclerView.setAdapter(recenAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        recycler_view_recent = getView().findViewById(R.id.recycler_view_recent);
        // Both adapters share onCallListener; only the top strip gets onRecentItemClickListener,
        // whose tag is a position in finalRecent.
        topRecentAdapter = new TopRecentAdapter(context, onCallListener, onRecentItemClickListener);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recycler_view_recent.setLayoutManager(horizontalLayoutManager);
        recycler_view_recent.setAdapter(topRecentAdapter);

        setUpActionMode();
    }

    private void getAllVoiceMailNumbers() {
        // Voicemail numbers can only be read with READ_PHONE_STATE
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Every call-capable account is asked for its voicemail number, and each result is
        // appended to the shared static list.
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        @SuppressLint("MissingPermission") List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
        for (int i = 0; i < phoneAccountHandleList.size(); i++) {
            PhoneAccountHandle phoneAccountHandle = phoneAccountHandleList.get(i);
            String name = telecomManager.getVoiceMailNumber(phoneAccountHandle);
            allVoiceMailList.add(name);
        }
    }

    /**
     * Builds the callback stored in mCallback; before onActivityCreated runs, mCallback is still
     * null.
     */
    private void setUpActionMode() {

        mCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.setTitle(R.string.delete_recent_log);
                // The action bar is hidden while the selection mode is shown, and
                // onDestroyActionMode shows it again.
                manageActionBar(false);
                getActivity().getMenuInflater().inflate(R.menu.menu_bin, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_bin) {
                    // Deleting needs WRITE_CALL_LOG. Without it the permission is requested and a
                    // toast is shown, and the mode stays open so the user can try again.
                    if (Utilities.checkPermissionsGranted(getActivity(), Manifest.permission.WRITE_CALL_LOG)) {
                        confirmationDialog(mode);
                    } else {
                        Utilities.askForPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG);
                        CommonFunctions.displayToastMsg(getActivity(), getString(R.string.allow_permission));
                    }
                }
                // Returning false here does not close the mode; it ends only through the dialog's
                // Yes button or by the user dismissing it.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mMode = null;
                // Runs on every exit from the mode, whether after a delete or a cancel, so
                // selection marks never outlive the mode.
                recenAdapter.selectedCallLogs.clear();
                recenAdapter.notifyDataSetChanged();
                manageActionBar(true);
            }
        };
    }

    public ActionMode.Callback mCallback;

    /**
     * The view tag carries the number to dial. A missing CALL_PHONE permission is requested, but
     * the SIM selection dialog opens either way. needRefresh makes the next onResume reload the
     * log so the new call appears.
     */
    private final View.OnClickListener onCallListener = v -> {
        if (!Utilities.checkPermissionsGranted(context, Manifest.permission.CALL_PHONE))
            Utilities.askForPermission(getActivity(), Manifest.permission.CALL_PHONE);
        String number = (String) v.getTag();
        CommonFunctions.openSimSelectionDialog(context, number, getActivity().getSupportFragmentManager(), null);
        needRefresh = true;
    };

    private final View.OnClickListener onRecentItemClickListener = v -> {
        // Only Integer tags are handled; any other tag makes the click do nothing.
        if (v.getTag() != null && v.getTag() instanceof Integer) {
            int position = (int) v.getTag();
            RecentLog item = (RecentLog) finalRecent.get(position);
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("details", item);
            startActivity(intent);
        }
    };

    /**
     * The Yes handler deletes before finishing the mode. This order matters because mode.finish
     * runs onDestroyActionMode, which empties selectedCallLogs; finishing first would leave
     * nothing to delete.
     */
    private void confirmationDialog(final ActionMode mode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(R.string.call_history_delete_confirmation)
                .setCancelable(true)
                .setPositiveButton("Yes", (dialog, id) -> {
                    deleteAllSelectedContact(recenAdapter.selectedCallLogs);
                    mode.finish();
                    dialog.cancel();
                })
                .setNegativeButton("No", (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void deleteAllSelectedContact(HashMap<Long, RecentLog> callLog) {

        Uri allCalls = Uri.parse("content://call_log/calls");
        // For example, a selected "+391234" deletes rows whose NUMBER is "+391234" or "00391234".
        // A number without a leading plus passes the same string twice. A failure on one number is
        // printed and the loop goes on with the next.
        for (Map.Entry<Long, RecentLog> entry : callLog.entrySet()) {
            RecentLog item = entry.getValue();
            String where = "NUMBER=? OR NUMBER=?";
            try {
                // Deletes every call log row with this number, not only the selected entry. The
                // list shows a stored "00" prefix as "+", so both forms are matched.
                getActivity().getContentResolver().delete(allCalls, where, new String[]{String.valueOf(item.getNumber()), String.valueOf(item.getNumber()).replaceFirst("^\\+", "00")});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The selection is emptied here as well, so the adapter stops marking the deleted rows
        // before the mode closes.
        recenAdapter.selectedCallLogs.clear();
        recenAdapter.notifyDataSetChanged();
        // The log is loaded again, so the list shows what the call log now holds.
        tryGetCallLogs(6);
    }

    /**
     * Restores the action bar even when no mode is active; onPause calls this so the bar is never
     * left hidden.
     */
    public void finishActionMode() {
        if (mMode != null)
            mMode.finish();
        manageActionBar(true);
    }

    public void manageActionBar(boolean isVisible) {
        // The status bar colour is set on every call, whether the bar is shown or hidden.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // The cast requires the host activity to be MainActivity.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (isVisible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The NotificationBlocker service is started only when notification access has been
        // granted.
        if (CommonFunctions.hasNotificationAccess(getActivity())) {
            Intent intentService = new Intent(getActivity(), NotificationBlocker.class);
            IntentFilter iff = new IntentFilter();
            iff.addAction("com.soldato.whocalled.notificationBlockre");
            getActivity().startService(intentService);
        }

        // Schedules the duplicate check for 500 ms later, independently of the reload below.
        deleteDoubleNumber();
        if (getView() == null) {
            Timber.e("Recent view is null");
        }
        // Redraws the current items at once, so the list is not blank while a reload starts.
        recenAdapter.notifyDataSetChanged();

        // Three cases: after a call placed here, do a full reload; with data already shown, reload
        // only if the newest row changed; with an empty list, do a full reload.
        if (needRefresh) {
            tryGetCallLogs(2);
        } else {
            if (recentLogs != null && recentLogs.size() > 0) {
                getLastRecord();
            } else {
                tryGetCallLogs(3);
            }
        }
    }

    private void setData() {
        try {
            // Bolds the newest entry when it is missed or rejected and its id
            // differs from the stored one. Storing the id means each such call is bolded only
            // once. Index 1 skips the leading date header. If a header or a too-short list is at
            // that index, the exception is caught and nothing is bolded.
            if ((((RecentLog) recentLogs.get(1)).getType() == CallLog.Calls.MISSED_TYPE || ((RecentLog) recentLogs.get(1)).getType() == CallLog.Calls.REJECTED_TYPE) && ((RecentLog) recentLogs.get(1)).getId() != preferenceSettings.getMissedId()) {
                ((RecentLog) recentLogs.get(1)).setNeedToBold(true);
                preferenceSettings.setMissedId(((RecentLog) recentLogs.get(1)).getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The whole shared list is handed over on every batch, so the visible list grows as the
        // worker appends rows.
        recenAdapter.setItems(recentLogs);
        recenAdapter.notifyDataSetChanged();
        // Persists CommonFunctions.allPlaceHolderWithContactId on every batch.
        PreferenceSettings.saveHashMap(context, CommonFunctions.allPlaceHolderWithContactId);

        // During a load the strip is built only while it is still empty; getFrequentCall rebuilds
        // it again at the end of every load.
        if (finalRecent == null || finalRecent.size() == 0) {
            Log.e("getFrequentCall", "size:"+recentLogs.size());
            getFrequentCall();
        }
    }

    /**
     * Counts RecentLog rows per key, where the key is the name or the number when the name is
     * blank. It sorts keys by count in descending order and keeps the first row for each key. For
     * example, rows A, B, A, C, A, B give counts A=3, B=2, C=1, so the strip shows A, B, C.
     */
    private void getFrequentCall() {
        // A load that ends as the screen is left has no activity to hand the list to.
        if (getActivity() == null)
            return;
        (rootView.findViewById(R.id.progress)).setVisibility(View.GONE);

        ArrayList recentLogList = new ArrayList<>();
        if(recentLogs==null){
            recentLogList = new ArrayList<>();
        }else{
            // Counting runs on a copy, so the worker replacing or growing recentLogs does not
            // change the list being iterated.
            recentLogList = new ArrayList<>(recentLogs);
        }

        // Header strings are skipped by the instanceof check, and rows with both a blank name and
        // an empty number are not counted.
        Map<String, Integer> stringIntegerMap = new HashMap<>();
        for (Object recentLog : recentLogList) {
            if (recentLog instanceof RecentLog) {
                RecentLog recentLog1 = (RecentLog) recentLog;
                String name = recentLog1.getName();
                if (name == null || name.trim().isEmpty()) {
                    name = recentLog1.getNumber();
                }
                if (TextUtils.isEmpty(name))
                    continue;
                if (stringIntegerMap.containsKey(name)) {
                    stringIntegerMap.put(name, stringIntegerMap.get(name) + 1);
                } else {
                    stringIntegerMap.put(name, 1);
                }
            }
        }

        // Passing false sorts by count from highest to lowest. Equal counts keep the HashMap's
        // iteration order, which is not defined.
        stringIntegerMap = sortByComparator(stringIntegerMap, false);

        finalRecent.clear();
        for (Map.Entry<String, Integer> items : stringIntegerMap.entrySet()) {
            String item = items.getKey();

            for (Object recentLog : recentLogList) {
                if (!(recentLog instanceof RecentLog))
                    continue;

                RecentLog recentLog1 = (RecentLog) recentLog;
                String name = recentLog1.getName();

                if (name == null || name.trim().isEmpty()) {
                    name = recentLog1.getNumber();
                }

                // The first row whose key matches ignoring case and whose number is not empty is
                // taken; a key with no such row adds nothing.
                if (!TextUtils.isEmpty(name) && !name.isEmpty() && name.equalsIgnoreCase(item) && recentLog1.getNumber() != null && !recentLog1.getNumber().isEmpty()) {
                    finalRecent.add(recentLog1);
                    break;
                }
            }

            // The size is checked after adding, so the loop stops once an 11th entry is added and
            // the strip holds at most 11 callers.
            if (finalRecent.size() > 10)
                break;
        }


        // With no callers the strip is hidden and the no-data text is shown in its place.
        if (finalRecent.size() > 0) {
            topRecentAdapter.setItems(finalRecent);
            topRecentAdapter.notifyDataSetChanged();
            recycler_view_recent.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txt_no_data).setVisibility(View.GONE);
        } else {
            recycler_view_recent.setVisibility(View.GONE);
            rootView.findViewById(R.id.txt_no_data).setVisibility(View.VISIBLE);
        }

        Timber.e("getFrequentCall:" + finalRecent.size());

        ((MainActivity) getActivity()).setFinalRecent(finalRecent);
    }

    /**
     * Sorts the map entries by value, ascending when order is true and descending when false, and
     * rebuilds them into a LinkedHashMap so iteration follows that order. For example, {A=1, B=3,
     * C=2} with false iterates B, C, A.
     */
    private Map<String, Integer> sortByComparator(Map<String, Integer> unsortMap, final boolean order) {

        List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>(unsortMap.entrySet());
        // Sorting the list based on values
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> o1,
                               Map.Entry<String, Integer> o2) {
                if (order) {
                    return o1.getValue().compareTo(o2.getValue());
                } else {
                    return o2.getValue().compareTo(o1.getValue());

                }
            }
        });
        // Maintaining insertion order with the help of LinkedHashMap
        Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    private void setList(boolean hasData) {
        // A true message arrives as soon as the cursor has rows, before any row is read, and a
        // false one when the cursor is null or empty.
        if (hasData) {
            mRecyclerView.setVisibility(View.VISIBLE);
            setEmptyState(false);
        } else {
            setEmptyState(true);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    private void setEmptyState(boolean show) {
        // Shows or hides the empty-state block and sets its title to the no-recent-calls text.
        View emptyState = getView().findViewById(R.id.empty_state);
        if (show) {
            TextView contactsTitle = getView().findViewById(R.id.tvNoDataTitle);
            contactsTitle.setText(R.string.no_recent_calls);
            emptyState.setVisibility(View.VISIBLE);
        } else {
            emptyState.setVisibility(View.GONE);
        }
    }

    private void setCallLogButton(boolean show) {
        Button allowPermissionBtn = getView().findViewById(R.id.enable_recent_btn);
        // Showing the button also hides ll_top. Hiding the button does not make ll_top visible
        // again.
        if (show) {
            getView().findViewById(R.id.ll_top).setVisibility(View.GONE);
            allowPermissionBtn.setVisibility(View.VISIBLE);
            allowPermissionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askForContactsPermission();
                }
            });
        } else {
            allowPermissionBtn.setVisibility(View.GONE);
        }
    }

    public void checkShowButton() {
        // The permission button appears exactly when READ_CALL_LOG is not granted.
        if (Utilities.checkPermissionsGranted(context, Manifest.permission.READ_CALL_LOG)) {
            setCallLogButton(false);
        } else {
            setCallLogButton(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Timber.e("onRequestPermissionsResult Recent");
        // permissions and grantResults are parallel arrays; only a granted READ_CALL_LOG starts a
        // reload, and other permissions are ignored.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (permission.equals(Manifest.permission.READ_CALL_LOG)) {
                int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    tryGetCallLogs(4);
                }
            }
        }
    }

    /**
     * Compares the _ID of the first row RecentLoader returns with the first entry shown at index
     * 1, just after the leading header. For example, a shown id 120 and a cursor id 121 start a
     * reload with type 5. Equal ids leave the list as it is.
     */
    private void getLastRecord() {
        Cursor recentCursor = null;
        try {
            recentCursor = new RecentLoader(context).getRecentCursor();
            if (recentCursor != null && recentCursor.getCount() > 0) {
                recentCursor.moveToFirst();
                // Despite its name, this value holds the row's _ID, not a time.
                long time = recentCursor.getLong(recentCursor.getColumnIndex(CallLog.Calls._ID));
                Timber.e("orinalNumber:" + time);
                // A header or a too-short list at index 1 throws, which lands in the catch below
                // and skips the reload.
                RecentLog recentLog = (RecentLog) recentLogs.get(1);
                Timber.e("orinalNumber11:" + recentLog.getId());
                if (time != recentLog.getId()) {
                    tryGetCallLogs(5);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recentCursor != null)
                recentCursor.close();
        }
    }

    public void askForContactsPermission() {
        Utilities.askForPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
    }

    /**
     * Starts a load. It recreates the worker if it is null, refreshes the voicemail numbers on the
     * calling thread, and then posts the row reading to the worker thread.
     */
    public void getCallLogs() {
        if (worker == null)
            worker = new Worker("listupdate");
        getAllVoiceMailNumbers();
        DatabaseHandler db = new DatabaseHandler(getActivity());
        // Each load has its own flag, so clearing it stops the loads started before and a new
        // load cannot set it back for them.
        AtomicBoolean allowToAdd = isAllowToAddCalls = new AtomicBoolean(true);
        // Everything inside runs on the worker thread; view changes go only through handlerUI or
        // runOnUiThread.
        worker.execute(() -> {
            Cursor recentCursor = new RecentLoader(context).getRecentCursor();
            Message msg = null;
            boolean flag = false;
            if (recentCursor != null && recentCursor.getCount() > 0) {
                // The shared list is replaced before any row is read, so the main thread sees an
                // empty list until the first batch arrives.
                recentLogs = new ArrayList<>();
                msg = Message.obtain();
                msg.obj = true;
                // Makes the list visible and hides the empty state before the rows come in.
                handlerUI.sendMessage(msg);
                int name = recentCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int number = recentCursor.getColumnIndex(CallLog.Calls.NUMBER);
                int type = recentCursor.getColumnIndex(CallLog.Calls.TYPE);
                int date = recentCursor.getColumnIndex(CallLog.Calls.DATE);
                int duration = recentCursor.getColumnIndex(CallLog.Calls.DURATION);
                int id = recentCursor.getColumnIndex(CallLog.Calls._ID);
                String strDate = "";
                // The cursor starts before the first row, so moveToNext visits every row from the
                // first onward.
                while (recentCursor.moveToNext()) {
                    String orinalNumber = recentCursor.getString(number);
                    String numberReturn = Utilities.getParsedNumber(context, orinalNumber);
                    // Once the fragment is detached, the job closes the cursor and ends without
                    // sending any further message.
                    if (getActivity() == null) {
                        recentCursor.close();
                        return;
                    }
                    Phonenumber.PhoneNumber parseContact = Utilities.parseContact(getActivity(), numberReturn);
                    Reports report = null;
                    int numberCategory = -1;
                    // When a number cannot be parsed, no report is looked up and the category
                    // stays -1.
                    if (parseContact != null) {
                        report = db.getReport(String.valueOf(numberReturn), String.valueOf(parseContact.getCountryCode()), String.valueOf(parseContact.getNationalNumber()));
                    }

                    if (report != null) {
                        // The report's category type is stored as text and is parsed into an int
                        // here.
                        numberCategory = Integer.parseInt(report.getReport_cat_type());
                    }
                    // The subscription_id column must exist; getColumnIndexOrThrow throws when it
                    // does not.
                    int columnSIm = recentCursor.getColumnIndexOrThrow("subscription_id");
                    String strName = recentCursor.getString(name);
                    Contact contact = ContactUtils.getContactByPhoneNumber(getActivity(), numberReturn, true);
                    // A null contact ends reading for the whole load. Rows already added stay in
                    // the list.
                    if (contact == null) {
                        flag = true;
                        break;
                    }
                    // The cursor's type is replaced by 550 when the number is empty, and by 551
                    // when the number is a known voicemail number with no cached or contact name.
                    int final_type = recentCursor.getInt(type);
                    if (strName == null || strName.equals("")) {
                        if (orinalNumber.isEmpty()) {
                            strName = ContactUtils.UNKNOWN.getName();
                            final_type = 550;
                        } else if (contact.getName() != null) {
                            strName = contact.getName();
                        } else {
                            if (allVoiceMailList.contains(orinalNumber)) {
                                strName = ContactUtils.VOICEMAIL.getName();
                                final_type = 551;
                            }
                        }
                    } else {
                        // Even when the log has a cached name, a contact name takes its place, so
                        // renamed contacts show their current name.
                        if (contact != null && contact.getName() != null) {
                            strName = contact.getName();
                        }
                    }
                    // A leading "00" is shown as "+", for example "0039123" becomes "+39123";
                    // deleteAllSelectedContact matches both forms again.
                    if (orinalNumber.startsWith("00")) {
                        orinalNumber = orinalNumber.replaceFirst("00", "+");
                    }
                    String simSerNo = recentCursor.getString(columnSIm);
                    RecentLog recentLog = new RecentLog(strName, orinalNumber, final_type, recentCursor.getLong(duration), recentCursor.getLong(date), 1, simSerNo, numberCategory);
                    recentLog.setId(recentCursor.getInt(id));
                    recentLog.setContactId(contact.getId());
                    recentLog.setOriginal_number(orinalNumber);
                    recentLog.setCount(1);
                    // A header is inserted whenever the date text changes from the previous row.
                    // For example, rows dated d1, d1, d2 give [d1, r1, r2, d2, r3].
                    if (!strDate.equalsIgnoreCase(recentLog.getStrDate())) {
                        strDate = recentLog.getStrDate();
                        // Every append checks this load's own flag. Once a newer load has cleared
                        // it, the job stops with flag true.
                        if (allowToAdd.get()) {
                            recentLogs.add(strDate);
                        } else {
                            flag = true;
                            break;
                        }
                    }
                    if (allowToAdd.get()) {
                        recentLogs.add(recentLog);
                    } else {
                        flag = true;
                        break;
                    }
                    msg = Message.obtain();
                    msg.obj = recentLog;
                    // The size counts headers too, so a batch is posted whenever the list length
                    // is a multiple of 15, for example after one header and 14 rows. The flag
                    // records whether the last row was already posted.
                    if (recentLogs.size() % 15 == 0) {
                        handlerUI.sendMessage(msg);
                        flag = true;
                    } else {
                        flag = false;
                    }
                }

                recentCursor.close();
            } else {
                msg = Message.obtain();
                msg.obj = false;
            }

            // A false flag means the last rows, or the empty-cursor false message, have not been
            // posted yet. A null contact, or a newer load stopping this one, breaks out with flag
            // true, so no trailing message, which may be one already sent, is posted for that run.
            if (!flag)
                handlerUI.sendMessage(msg);

            // Sent at the end of every run that reads to completion; handlerUI ignores it because
            // it is neither a RecentLog nor a Boolean.
            msg = Message.obtain();
            msg.obj = "STOP";
            handlerUI.sendMessage(msg);

            // The top strip is rebuilt on the main thread after each load, but only while an
            // activity is attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    getFrequentCall();
                });
            }
        });
    }

    /**
     * The type argument only appears in the log. Without READ_CALL_LOG, nothing happens.
     */
    private void tryGetCallLogs(int type) {
        if (Utilities.checkPermissionsGranted(context, Manifest.permission.READ_CALL_LOG)) {
            Timber.e("tryGetCallLogs---" + type);
            if (worker != null) {
                // Clearing the old load's flag and quitting its thread both come before the new
                // Worker is created, so the old job stops adding to the shared list.
                isAllowToAddCalls.set(false);
                worker.quit();
                worker = null;
                worker = new Worker("listupdate2");
                Handler handlerForProgres = new Handler();
                // The new load is posted 200 ms later on the calling thread's looper, with a flag
                // of its own. A screen left within those 200 ms has no view to load into.
                handlerForProgres.postDelayed(() -> {
                    if (getView() == null)
                        return;
                    getCallLogs();
                    setCallLogButton(false);
                }, 200);
            } else {
                // With no worker present, the load starts immediately, without the delay.
                getCallLogs();
                setCallLogButton(false);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any selection and shows the action bar again.
        finishActionMode();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void deleteDoubleNumber() {
        Log.d("Delete", "OnCallRemoved");
        // The Handler is bound to the looper of the calling thread, which is the main thread when
        // onResume calls this.
        Handler handlerForProgres = new Handler();
        // The duplicate check runs 500 ms after onResume, on the calling thread's looper, unless
        // the screen has been left by then.
        handlerForProgres.postDelayed(() -> {
            if (getView() == null)
                return;
            getLast2Calls();
        }, 500);
    }

    // Reads the two newest call log entries so that a duplicated entry can be removed
    private void getLast2Calls() {
        Log.d("Delete", "OnGetLast2Calls");
        if (!Utilities.checkPermissionsGranted(context, Manifest.permission.READ_CALL_LOG)) {
            Log.d("Delete", "Nopermission");
            return;
        }
        // Queries the call log directly, ordered by _ID descending, so the first rows read are the
        // ones with the highest ids.
        Cursor recentCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls._ID + " DESC");
        ArrayList<RecentLog> recentLogs = new ArrayList<>();
        if (recentCursor != null && recentCursor.getCount() > 0) {
            int name = recentCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int number = recentCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int type = recentCursor.getColumnIndex(CallLog.Calls.TYPE);
            int date = recentCursor.getColumnIndex(CallLog.Calls.DATE);
            int duration = recentCursor.getColumnIndex(CallLog.Calls.DURATION);
            int id = recentCursor.getColumnIndex(CallLog.Calls._ID);

            while (recentCursor.moveToNext()) {
                String orinalNumber = recentCursor.getString(number);
                String numberReturn = Utilities.getParsedNumber(getActivity(), orinalNumber);

                int columnSIm = recentCursor.getColumnIndexOrThrow("subscription_id");
                String strName = recentCursor.getString(name);
                Contact contact = ContactUtils.getContactByPhoneNumber(getActivity(), numberReturn, true);
                int final_type = recentCursor.getInt(type);
                if (strName == null || strName.equals("")) {
                    if (orinalNumber.isEmpty()) {
                        strName = ContactUtils.UNKNOWN.getName();
                        final_type = 550;
                    } else if (contact.getName() != null) {
                        strName = contact.getName();
                    } else {
                        if (allVoiceMailList.contains(orinalNumber)) {
                            strName = ContactUtils.VOICEMAIL.getName();
                            final_type = 551;
                        }
                    }
                } else {
                    if (contact != null && contact.getName() != null) {
                        strName = contact.getName();
                    }
                }
                if (orinalNumber.startsWith("00")) {
                    orinalNumber = orinalNumber.replaceFirst("00", "+");
                }
                String simSerNo = recentCursor.getString(columnSIm);
                RecentLog recentLog = new RecentLog(strName, orinalNumber, final_type, recentCursor.getLong(duration), recentCursor.getLong(date), 0, simSerNo, 0);
                recentLog.setId(recentCursor.getInt(id));
                recentLog.setContactId(contact.getId());
                recentLog.setOriginal_number(orinalNumber);
                recentLogs.add(recentLog);
                // Only the two highest-id rows are needed, so reading stops at two.
                if (recentLogs.size() == 2) {
                    break;
                }
            }
            recentCursor.close();
            Log.d("Delete", "OnCallSize-" + recentLogs.size());
            // With fewer than two rows there is nothing to compare, and nothing is deleted.
            if (recentLogs.size() > 1) {
                compareNumberAndDeleteIt(recentLogs);
            }
        } else {
            Log.d("Delete", "OnCursorNull");
        }
    }

    /**
     * Deletes the first row, which has the higher id, when both rows share number, date, duration,
     * time text, SIM and type and their ids differ by exactly 1. For example, ids 57 and 56 with
     * equal fields delete row 57, while ids 57 and 55 keep both rows.
     */
    private void compareNumberAndDeleteIt(ArrayList<RecentLog> recentLogList) {
        RecentLog recentLog1 = recentLogList.get(0);
        RecentLog recentLog2 = recentLogList.get(1);
        if (recentLog1.getNumber().equals(recentLog2.getNumber()) &&
                recentLog1.getDate() == recentLog2.getDate() &&
                recentLog1.getDuration() == recentLog2.getDuration() &&
                recentLog1.getTime().equals(recentLog2.getTime()) &&
                recentLog1.getSimSRNo().equals(recentLog2.getSimSRNo()) &&
                recentLog1.getType() == recentLog2.getType() &&
                (recentLog1.getId() == recentLog2.getId() + 1L ||
                        recentLog2.getId() == recentLog1.getId() + 1L)) {
            // The selection is built from a numeric id, so no selection arguments are passed.
            String where = " _id =" + recentLog1.getId();
            Uri allCalls = Uri.parse("content://call_log/calls");
            getActivity().getContentResolver().delete(allCalls, where, null);
            Log.d("Delete", "Delete--" + recentLog1.getId() + " " + recentLog1.getTime());
        } else {
            Log.d("Delete", "DeleteElse--" + recentLog1.getId() + " " + recentLog1.getTime());
        }

    }

    /**
     * Single background thread with its own looper; jobs posted through execute run one after
     * another in posting order.
     */
    public static class Worker extends HandlerThread {
        private final Handler handler;
        private Runnable runnable;

        public Worker(String name) {
            super(name);
            // The thread must be started before getLooper is called, because getLooper waits until
            // the started thread has prepared its looper.
            start();
            handler = new Handler(getLooper());
        }

        public void execute(Runnable runnable) {
            // Only the most recent runnable is kept in the field; earlier ones stay queued on the
            // handler.
            this.runnable = runnable;
            handler.post(this.runnable);
        }

        public void cancelHandler(Runnable runnable) {
            // Removes only pending posts of that runnable; a run already in progress is not
            // stopped.
            handler.removeCallbacks(runnable);
        }
    }
}
