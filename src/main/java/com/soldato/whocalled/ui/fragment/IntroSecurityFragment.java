/*
 * Builds one intro page from a position stored in its arguments, which picks a matching picture
 * and text from two parallel arrays.
 */
package com.soldato.whocalled.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.soldato.whocalled.R;

/**
 * One page of the intro: a picture and a text.
 */
public class IntroSecurityFragment extends Fragment {
    /**
     * Parallel arrays indexed by position: 0 is the protect page and 1 is the identify page. Both
     * arrays must keep the same length and order.
     */
    private static final int[] PICTURES = {R.drawable.intro_protect, R.drawable.intro_identify};
    private static final int[] TEXTS = {R.string.intro_protect, R.string.intro_identify};

    /**
     * The position goes into the arguments bundle, so a fragment the system recreates still knows
     * its page.
     */
    public static IntroSecurityFragment getInstance(Context context, int position) {
        IntroSecurityFragment fragment = new IntroSecurityFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_security, container, false);
        // requireArguments throws for a fragment not made by getInstance. A position outside 0..1
        // throws when the arrays are indexed.
        int position = requireArguments().getInt("position");
        ((ImageView) view.findViewById(R.id.iv_intro)).setImageResource(PICTURES[position]);
        ((TextView) view.findViewById(R.id.tv_intro)).setText(TEXTS[position]);
        return view;
    }
}
