/*
 * Shows the device contacts in a list, or an empty-state message and an enable button while the
 * contacts-read permission is missing. onActivityCreated sets up the button, list and divider and
 * starts in the empty state. onResume and the permission result both call tryGetContact, which
 * loads contacts through ContactLoader only when permission is granted, then hides the button.
 * setData switches between list and empty state by list size, and tapping an item opens that
 * contact by the id stored in the view's tag.
 */
package com.soldato.whocalled.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.ContactAdapter;
import com.soldato.whocalled.database.ContactLoader;
import com.soldato.whocalled.util.DividerItemDecoration;
import com.soldato.whocalled.util.Utilities;

import java.util.List;

import timber.log.Timber;

public class ContactFragment extends Fragment {

    private ContactAdapter mContactsAdapter;
    private RecyclerView mRecyclerView;
    private String mTitle;

    /**
     * The title is kept in a plain field and is used only in the log message in onCreateView.
     */
    public static ContactFragment getInstance(String title) {
        ContactFragment contactFragment = new ContactFragment();
        contactFragment.mTitle = title;

        return contactFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_contacts, null);

        Timber.e("New %s", mTitle);

        return view;
    }

    @Override
    public void onAttach(@androidx.annotation.NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the list is built: the enable button is shown only if the contacts
        // permission is not yet granted.
        checkShowButton();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mContactsAdapter = new ContactAdapter(getContext(), onContactListener);
        mRecyclerView = getView().findViewById(R.id.recycler_view);
        mRecyclerView.setAdapter(mContactsAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        // A failure while building the divider is only printed, leaving the list without dividers.
        try {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null), false, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts in the empty state; onResume, which follows, replaces it with data if permission
        // allows.
        setEmptyState(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so contacts changed or permission granted while away appear on
        // return.
        tryGetContact();
    }

    private void setData(List<Object> contactList) {
        // Items reach the adapter before the check, even a null or empty list, but
        // notifyDataSetChanged is only called for a non-empty one.
        mContactsAdapter.setItems(contactList);

        // Example: 3 contacts show the list and hide the empty view; 0 contacts or null hide the
        // list and show the message.
        if (contactList != null && contactList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mContactsAdapter.notifyDataSetChanged();
            setEmptyState(false);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            setEmptyState(true);
        }
    }

    private void setEmptyState(boolean isEmpty) {
        // Views are looked up in the current root view each call, so this must only run while
        // getView() is non-null.
        View emptyState = getView().findViewById(R.id.empty_state);
        if (isEmpty) {
            TextView emptyStateTitle = getView().findViewById(R.id.tvNoDataTitle);
            emptyStateTitle.setText(R.string.empty_contact_desc);
            emptyState.setVisibility(View.VISIBLE);
        } else {
            emptyState.setVisibility(View.GONE);
        }
    }

    private void setContactButton(boolean isShow) {
        Button button = getView().findViewById(R.id.enable_contacts_btn);
        if (isShow) {
            button.setVisibility(View.VISIBLE);
            // The click only asks for permission; loading happens later through
            // onRequestPermissionsResult or onResume.
            button.setOnClickListener(view -> askForContactsPermission());
        } else {
            button.setVisibility(View.GONE);
        }
    }

    public void checkShowButton() {
        setContactButton(!Utilities.checkPermissionsGranted(getContext(), Manifest.permission.READ_CONTACTS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions,
                                           int[] grantResults) {
        // Request code and results are ignored; tryGetContact rechecks the permission itself, so a
        // denial leaves the button and empty state as they were.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Timber.e("onRequestPermissionsResult Contact");
        tryGetContact();
    }

    public void askForContactsPermission() {
        Utilities.askForPermission(getActivity(), Manifest.permission.READ_CONTACTS);
    }

    public void getContact() {
        // Loads on the calling thread, which is the main thread when reached from onResume.
        setData(new ContactLoader(getContext()).getContacts());
    }

    /**
     * Without permission nothing changes, leaving whatever state is already on screen.
     */
    private void tryGetContact() {
        if (Utilities.checkPermissionsGranted(getContext(), Manifest.permission.READ_CONTACTS)) {
            Timber.e("tryGetContact ");
            getContact();
            setContactButton(false);
        }
    }

    private boolean isLoaderRunning() {
        return false;
    }

    private View.OnClickListener onContactListener = v -> {
        // Each item view's tag must hold a boxed Long contact id for this cast to succeed.
        long contactId = (long) v.getTag();
        ContactLoader.openContactById(getActivity(), contactId);
    };
}
