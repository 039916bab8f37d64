/*
 * Shows starred contacts in a two-column grid and, when asked, a horizontal strip of recent calls
 * taken from the hosting MainActivity. onActivityCreated builds the grid and starts with the empty
 * panel showing. Each onResume and each permission result reloads favourites through ContactLoader
 * once READ_CONTACTS is granted, and setData then switches between the grid and the empty panel.
 * Without that permission the header is hidden and a button asks for it. fillRecentLog reads
 * rootView, so it can only run after onCreateView, and both click listeners take their item from
 * the clicked view's tag.
 */
package com.soldato.whocalled.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.FavouriteAdapter;
import com.soldato.whocalled.adapter.TopRecentAdapter;
import com.soldato.whocalled.database.ContactLoader;
import com.soldato.whocalled.entity.RecentLog;
import com.soldato.whocalled.ui.activity.DetailActivity;
import com.soldato.whocalled.ui.activity.MainActivity;
import com.soldato.whocalled.util.Utilities;

import java.util.List;

import timber.log.Timber;

public class FavouriteFragment extends Fragment {

    private RecyclerView recycler_view_recent;
    TopRecentAdapter topRecentAdapter;
    View rootView;
    private String mTitle;
    private RecyclerView mRecyclerView;
    private FavouriteAdapter mContactsAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Static, so each getInstance call sets it for every instance at once.
     */
    private static RecentFragment recentFragment;

    public FavouriteFragment() {

    }

    /**
     * The title is kept in a plain field and only read by the log line in onCreateView.
     */
    public static FavouriteFragment getInstance(String title, RecentFragment mRecentFragment) {
        FavouriteFragment fragment = new FavouriteFragment();
        fragment.mTitle = title;
        recentFragment=mRecentFragment;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent the view is not attached here; the fragment framework adds it to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_favourite, null);
        Timber.e("New " + mTitle);
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is already available here, so the permission button can be set up before the
        // grid.
        checkShowButton();
        gridLayoutManager = new GridLayoutManager(getContext(), 2);
        mContactsAdapter = new FavouriteAdapter(getContext(), onContactListener);
        mRecyclerView = getView().findViewById(R.id.recycler_view);
        mRecyclerView.setAdapter(mContactsAdapter);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // The fragment starts in the empty state; onResume replaces it with data when the
        // permission is granted.
        setEmptyState(true);
    }

    /**
     * Builds a new adapter on every call and fills it from MainActivity's getFinalRecent list, so
     * the hosting activity must be a MainActivity.
     */
    public void fillRecentLog() {
        recycler_view_recent = rootView.findViewById(R.id.recycler_view_recent);
        topRecentAdapter = new TopRecentAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }, onItemClickListener);
        LinearLayoutManager recentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recycler_view_recent.setLayoutManager(recentLayoutManager);
        recycler_view_recent.setAdapter(topRecentAdapter);
        // For example, three recent entries show the strip and hide txt_no_data, while zero
        // entries hide the strip and show the no-data text.
        if (((MainActivity) getActivity()).getFinalRecent().size() > 0) {
            topRecentAdapter.setItems(((MainActivity) getActivity()).getFinalRecent());
            topRecentAdapter.notifyDataSetChanged();
            recycler_view_recent.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txt_no_data).setVisibility(View.GONE);
        } else {
            recycler_view_recent.setVisibility(View.GONE);
            rootView.findViewById(R.id.txt_no_data).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tag is a position into MainActivity's current getFinalRecent list, the same list given
     * to the adapter in fillRecentLog; a null tag or any non-Integer tag is ignored.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null)
                return;
            if (v.getTag() instanceof Integer) {
                int pos = (Integer) v.getTag();
                RecentLog recentLog = (RecentLog) ((MainActivity) getActivity()).getFinalRecent().get(pos);
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("details", recentLog);
                startActivity(intent);
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        tryGetContact();
    }

    /**
     * The adapter receives the list whatever its size; a null or empty list hides the grid and
     * shows the empty panel instead.
     */
    private void setData(List<Object> data) {
        mContactsAdapter.setItems(data);
        if (data != null && data.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mContactsAdapter.notifyDataSetChanged();
            setEmptyState(false);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            setEmptyState(true);
        }
    }
    /**
     * The empty-state texts are only written when the panel is shown.
     */
    private void setEmptyState(boolean show) {
        View emptyState = getView().findViewById(R.id.empty_state);

        if (show) {
            TextView tvNoDataTitle = getView().findViewById(R.id.tvNoDataTitle);
            TextView tvNoData = getView().findViewById(R.id.tvNoData);
            tvNoDataTitle.setText(R.string.empty_fav_list);
            tvNoData.setText(R.string.no_favorite_found);

            emptyState.setVisibility(View.VISIBLE);
        } else {
            emptyState.setVisibility(View.GONE);
        }
    }
    /**
     * tv_header is hidden in both branches, while ll_top is only changed when the button is shown.
     */
    private void setContactButton(boolean show) {
        Button contactButton = getView().findViewById(R.id.enable_contacts_btn);

        if (show) {
            getView().findViewById(R.id.ll_top).setVisibility(View.GONE);
            getView().findViewById(R.id.tv_header).setVisibility(View.GONE);
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    askForContactsPermission();
                }
            });
        } else {
            contactButton.setVisibility(View.GONE);
            getView().findViewById(R.id.tv_header).setVisibility(View.GONE);
        }
    }
    public void checkShowButton(){
        if (Utilities.checkPermissionsGranted(getContext(), android.Manifest.permission.READ_CONTACTS)) {
            setContactButton(false);
        }else{
            setContactButton(true);
        }
    }
    /**
     * Reacts to any request code; tryGetContact does nothing while READ_CONTACTS is still denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Timber.e("onRequestPermissionsResult Favorite");
        tryGetContact();
    }
    public void askForContactsPermission() {
        Utilities.askForPermission(getActivity(), android.Manifest.permission.READ_CONTACTS);
    }
    private boolean isLoaderRunning() {
        return false;
    }

    /**
     * Favourites are fetched from a new ContactLoader and passed straight to setData.
     */
    public void getContact() {
        ContactLoader contactLoader = new ContactLoader(getContext());
        List<Object> contacts = contactLoader.getFavouriteContacts();
        setData(contacts);
    }

    /**
     * Once contacts load, the permission button is hidden again.
     */
    private void tryGetContact() {
        if (Utilities.checkPermissionsGranted(getContext(), android.Manifest.permission.READ_CONTACTS)) {
            Timber.e("tryGetContact ");
            getContact();
            setContactButton(false);
        }
    }
    /**
     * The tag must hold a Long contact id, because the cast fails on any other type.
     */
    private View.OnClickListener onContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long contactId = (Long) v.getTag();
            ContactLoader.openContactById(getActivity(), contactId);
        }
    };

}
