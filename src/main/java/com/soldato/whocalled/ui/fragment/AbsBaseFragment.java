/*
 * Binds annotated views to the inflated fragment view after activity creation, then calls
 * onFragmentReady, where subclasses can use those bound views.
 */
package com.soldato.whocalled.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

public abstract class AbsBaseFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ButterKnife.bind(this, getView());

        onFragmentReady();
    }

    protected abstract void onFragmentReady();

}
