/*
 * Hosts a three-page ViewPager with favourite, recent and contacts tabs, plus panels for missing
 * permissions and protection status. onViewCreated finds the views, and onActivityCreated builds
 * the TabPagerAdapter, links the tabs and reports page changes to MainActivity. Each onResume
 * first checks the protection setup in settingButton and then the runtime permissions, which shows
 * or hides the tabs, toolbar, fab and the no-permission panel. last_state keeps the previous
 * protection result between resumes. setRecycleRecent and setFavFragment do nothing until
 * onActivityCreated has created the adapter.
 */
package com.soldato.whocalled.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.adapter.TabPagerAdapter;
import com.soldato.whocalled.dialog.OpenSettingDialog;
import com.soldato.whocalled.ui.activity.MainActivity;
import com.soldato.whocalled.ui.activity.ProtectionSettingsActivity;
import com.soldato.whocalled.util.Utilities;

import java.util.List;

public class HomeFragment extends Fragment {
    View rootview;
    TextView txt_deactive;
    Button txt_active;
    CardView cardNo;
    CardView cardAccept;
    TabLayout tabLayout;
    LinearLayout layNoPermission;
    TabPagerAdapter tabPagerAdapter;
    /**
     * Set only by getInstance and later handed to the TabPagerAdapter.
     */
    Context context;
    /**
     * -1 means no check yet, 0 means the last check found a problem, and 1 means the setup was
     * fine.
     */
    private int last_state=-1;
    public static HomeFragment getInstance(Context context) {
        HomeFragment fragment = new HomeFragment();
        fragment.context = context;
        return fragment;
    }



    public void setRecycleRecent() {
        if (tabPagerAdapter != null)
            tabPagerAdapter.fillUpRecentList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootview = inflater.inflate(R.layout.fragment_home, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txt_deactive = rootview.findViewById(R.id.txt_deactive);
        layNoPermission = rootview.findViewById(R.id.layNoPermission);
        cardNo = rootview.findViewById(R.id.cardNo);
        cardAccept = rootview.findViewById(R.id.cardAccept);
        txt_active = rootview.findViewById(R.id.txt_active);
        // The activate button opens ProtectionSettingsActivity so the user can change the
        // protection type or roles.
        txt_active.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ProtectionSettingsActivity.class);
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in settings or permission screens are picked up on
        // return.
        settingButton();
        checkPermissionGrantedOrNot();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkPermissionGrantedOrNot() {
        // CALL_PHONE is requested on its own, on each resume where it is still missing.
        if (!Utilities.checkPermissionsGranted(getActivity(), new String[]{Manifest.permission.CALL_PHONE})) {
            Utilities.askForPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE});
        }
        // The normal screen needs all five permissions; tabLayout is already set because
        // onActivityCreated runs before onResume.
        if (Utilities.checkPermissionsGranted(getActivity(), new String[]{Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE})) {
            //***** Visible View when all permission enable....
            layNoPermission.setVisibility(View.GONE);
            ((MainActivity) getActivity()).fab.show();
            tabLayout.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
        } else {
            //***** Visible View when no permission enable....
            tabLayout.setVisibility(View.GONE);
            ((MainActivity) getActivity()).toolbar.setVisibility(View.GONE);
            layNoPermission.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).fab.hide();
        }
        // The card listeners are assigned again on every resume; accepting opens the settings
        // dialog.
        cardAccept.setOnClickListener(v -> {
            OpenSettingDialog dialogFragment = new OpenSettingDialog(getActivity());
            dialogFragment.show(getActivity().getSupportFragmentManager(), "SettingDialog");
        });
        cardNo.setOnClickListener(v -> showWarningDialog());
    }

    /**
     * Pressing Ok finishes the host activity, so declining permissions closes the app screen.
     */
    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("You can't use this app without required permissions.");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Ok",
                (dialog, id) -> {
                    getActivity().finish();
                    dialog.cancel();
                });
        builder.create().show();
    }


    /**
     * ACTIVE is a problem without the dialer role, or on Android Q and later without the screening
     * role. PASSIVE is a problem if the app holds the dialer role, lacks draw-over-apps on M and
     * later, or lacks MUST_HAVE_PERMISSIONS. Any other type is always a problem. For example,
     * PASSIVE with no dialer role, overlay allowed and all permissions granted gives no problem.
     */
    private void settingButton() {
        boolean problem;
        String protactionType = App.getInstance().getPreferenceSettings().getProtectionType();
        if (protactionType.equals("ACTIVE")) {
            problem = !Utilities.checkDialerRole(getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Utilities.checkScreeningRole(getActivity())) {
                    problem = true;
                }
            }
        } else if (protactionType.equals("PASSIVE")) {
            problem = Utilities.checkDialerRole(getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Utilities.checkDrawOverAppPermission(getActivity())) {
                    problem = true;
                }
            }
            if (!Utilities.checkPermissionsGranted(getActivity(), Utilities.MUST_HAVE_PERMISSIONS)) {
                problem = true;
            }
        } else {
            problem = true;
        }
        ((MainActivity) getActivity()).marginFabButton(false);
        // When a problem has just cleared (last_state 0), the banner shows and then hides after
        // 3000 ms. On the first check (-1) it is hidden. A problem, for any type, shows it.
        if(!problem) {
            if (last_state == 0) {
                // The hide is posted first but runs 3000 ms later, so the show below takes effect
                // first.
                new Handler().postDelayed(() -> {
                    rootview.findViewById(R.id.ll_status).setVisibility(View.GONE);
                }, 3000);
                rootview.findViewById(R.id.ll_status).setVisibility(View.VISIBLE);
            } else
                rootview.findViewById(R.id.ll_status).setVisibility(View.GONE);
        } else {
            rootview.findViewById(R.id.ll_status).setVisibility(View.VISIBLE);
        }
        // Updated after the banner decision, so the next resume sees this result. For example, a
        // problem sets 0, a fixed setup on the next resume flashes the banner and sets 1, and a
        // third resume keeps it hidden.
        if (problem)
            last_state = 0;
        else
            last_state = 1;

    }

    public void setFavFragment(FavouriteFragment mfav) {
        if (tabPagerAdapter != null)
            tabPagerAdapter.setFavouriteFragment(mfav);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        ViewPager viewPager = getView().findViewById(R.id.viewpager);


        // The adapter uses the activity's fragment manager rather than this fragment's child
        // manager.
        tabPagerAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager(), context);
        viewPager.setAdapter(tabPagerAdapter);

        // Opens on index 1, the recent tab given the icon order below, and keeps all three pages
        // alive offscreen.
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(3);

        // Every FavouriteFragment already in the activity's manager is passed to the adapter, in
        // list order.
        List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i) instanceof FavouriteFragment)
                setFavFragment((FavouriteFragment) list.get(i));
        }


        tabLayout = getView().findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // add a listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                ((MainActivity) getActivity()).pagerSelectedPos(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        int[] tabIcons = {
                R.drawable.tab_ic_favorite,
                R.drawable.tab_ic_recent,
                R.drawable.tab_ic_contacts
        };
        // This loop expects the adapter to have made at least three tabs, since getTabAt returns
        // null for a missing index.
        for (int i = 0; i < 3; i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
        }
    }

}
