/*
 * Decides on each launch where the first-run flow goes, using two preference flags. If the intro
 * was seen, it forwards to ProtectionLevelActivity until the protection page has also been seen,
 * and to MainActivity after that; otherwise it shows a two-page pager that cannot be swiped. Each
 * time the pager settles, changeButtonTextAndDescText rebuilds the button label, the bottom text
 * and both click listeners for the current page. Next on page 0 moves the pager on; Next on page 1
 * marks the intro as seen and opens ProtectionLevelActivity. The static field exposes the live
 * instance until onDestroy clears it.
 */
package com.soldato.whocalled.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.ui.fragment.IntroSecurityFragment;
import com.soldato.whocalled.viewmodels.NonSwipeableViewPager;

public class IntroSecurityActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
     */
    public static IntroSecurityActivity introSecurityActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        introSecurityActivity = IntroSecurityActivity.this;

        boolean isIntro = App.getInstance().getPreferenceSettings().isIntroPageDisplayed();
        boolean isProtectionPage = App.getInstance().getPreferenceSettings().isProtectionPageDisplayed();
        // The redirect branches finish without calling setContentView, so this screen is never
        // drawn on those launches.
        if (isIntro) {
            if (!isProtectionPage) {
                Intent authIntent = new Intent(this,
                        ProtectionLevelActivity.class);
                startActivity(authIntent);
                finish();
            } else
            moveToNext();
        } else {
            setContentView(R.layout.activity_intro_security);

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

            setUpViewPagerAdapter();
        }
    }

    private void moveToNext() {
        Intent dashboard = new Intent(this, MainActivity.class);
        startActivity(dashboard);
        finish();
    }

    /**
     * Any permission result, granted or not, moves on to MainActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        moveToNext();
    }

    private void setUpViewPagerAdapter() {

        final NonSwipeableViewPager viewPager = findViewById(R.id.viewpager);
        IntroSecurityActivity.TabPagerAdapter mSectionsPagerAdapter = new IntroSecurityActivity.TabPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(mSectionsPagerAdapter);
        viewPager.setCurrentItem(0);
        // A limit of 2 covers both pages, so neither fragment is destroyed while the user pages.
        viewPager.setOffscreenPageLimit(2);

        final PageIndicatorView pageIndicatorView = findViewById(R.id.pageIndicatorView);
        // Forwards every pager event to the dot indicator so it tracks the current page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                pageIndicatorView.onPageScrolled(i, v, i1);
            }

            @Override
            public void onPageSelected(int i) {
                pageIndicatorView.onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                pageIndicatorView.onPageScrollStateChanged(i);
                // Refresh the texts once the page has settled
                if (i == ViewPager.SCROLL_STATE_IDLE)
                    changeButtonTextAndDescText();
            }
        });
        // Needed for the first page, because the listener fires only after a scroll.
        changeButtonTextAndDescText();
    }

    /**
     * Finds the views again on each call and replaces the click listeners, so the button and text
     * always act for the page shown at that moment.
     */
    private void changeButtonTextAndDescText() {
        NonSwipeableViewPager viewPager = findViewById(R.id.viewpager);
        Button btnNext = findViewById(R.id.btnNext);
        TextView tvBottomDesc = findViewById(R.id.tvIntroBottom);

        int position = viewPager.getCurrentItem();
        if (position == 0) {
            btnNext.setText("Next");
            tvBottomDesc.setTextColor(getResources().getColor(R.color.condi_text));

            // The hrefs are internal keys, not addresses; makeLinkClickable maps them to
            // Termsactivity types 0 and 1.
            Spanned sp = Html.fromHtml("<a href='terms_condition' style='text-decoration:none'>By continuing I accept the terms of service</a> and <a href='privacy_policy' style='text-decoration:none'>legal notice & privacy policy</a>");


            SpannableStringBuilder longText = new SpannableStringBuilder(sp);
            URLSpan[] urlSpans = longText.getSpans(0,
                    sp.length(),
                    URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {
                makeLinkClickable(longText, urlSpan);
            }

            tvBottomDesc.setText(longText);
            // Without LinkMovementMethod, taps on the ClickableSpans would not reach them.
            tvBottomDesc.setMovementMethod(LinkMovementMethod.getInstance());
            // Moves the pager forward with a smooth scroll; when it goes idle, the listener
            // rebuilds the texts for page 1.
            btnNext.setOnClickListener((View v) -> viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true));

        } else if (position == 1) {
            btnNext.setText("Next");
            String strBottomDesc = getString(R.string.condi_text);
            tvBottomDesc.setTextColor(getResources().getColor(R.color.black));
            SpannableString ss = new SpannableString(strBottomDesc);
            UnderlineSpan us = new UnderlineSpan();
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(getResources().getColor(R.color.condi_text));
            us.updateDrawState(textPaint);
            // The styled part starts two characters after the first '.', which skips the period
            // and the following space. In a text like "Read this. Privacy policy" it starts at
            // "Privacy". With no '.', indexOf gives -1 and the span starts at index 1.
            ss.setSpan(us, strBottomDesc.indexOf('.') + 2, strBottomDesc.length(), 0);
            TextAppearanceSpan tas = new TextAppearanceSpan(
                    "normal",
                    android.R.style.TextAppearance_Medium,
                    (int) getResources().getDimension(R.dimen.normal_text_size),
                    ColorStateList.valueOf(getResources().getColor(R.color.condi_text)),
                    ColorStateList.valueOf(getResources().getColor(R.color.condi_text))
            );
            ss.setSpan(tas, strBottomDesc.indexOf('.') + 2, strBottomDesc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvBottomDesc.setText(ss);
            // A tap anywhere on the text opens privacy settings with isShow false; the intro stays
            // on the back stack.
            tvBottomDesc.setOnClickListener(v -> redirectToScreenPrivacy());
            // Next on page 1 ends the intro through redirectToScreen.
            btnNext.setOnClickListener(v -> redirectToScreen());

        }else {
            btnNext.setText("Get started");
            tvBottomDesc.setTextColor(getResources().getColor(R.color.grey_400));

            String strBottomDesc = "Lorem Ipsum is simply dummy text of the printing and typesetting industry.";
            tvBottomDesc.setTextColor(getResources().getColor(R.color.black));
            SpannableString spannableString = new SpannableString(strBottomDesc);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            // The underline and bold spans cover the second half of the string; for this
            // 74-character text they run from index 37 to 74.
            spannableString.setSpan(underlineSpan, spannableString.length() / 2, spannableString.length(), 0);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldSpan, spannableString.length() / 2, spannableString.length(), 0);
            tvBottomDesc.setText(spannableString);
            tvBottomDesc.setOnClickListener(v -> {

            });
            btnNext.setOnClickListener(v -> redirectToScreen());
        }
    }

    /**
     * Swaps each URLSpan for a ClickableSpan over the same range and with the same flags, then
     * removes the URLSpan. A tap then opens Termsactivity with type 0 for terms or 1 for privacy,
     * instead of trying to view the href. An href that matches neither key does nothing.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (span.getURL().equals("terms_condition")) {
                    redirectToScreen(0);
                } else if (span.getURL().equals("privacy_policy")) {
                    redirectToScreen(1);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        final int PAGE_COUNT = 2;
        private Context context;

        /**
         * Titles are indexed by position and have exactly PAGE_COUNT entries.
         */
        private String tabTitles[] = new String[]{"Favorite", "Recent"};

        public TabPagerAdapter(FragmentManager fm, Context context) {
            // With this behaviour only the fragment of the current page reaches the resumed state.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Every branch builds the fragment the same way, passing the position so the fragment
            // can choose its own content.
            if (position == 0)
                return IntroSecurityFragment.getInstance(IntroSecurityActivity.this, position);
            else if (position == 1)
                return IntroSecurityFragment.getInstance(IntroSecurityActivity.this, position);
            else
                return IntroSecurityFragment.getInstance(IntroSecurityActivity.this, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

    }

    private void redirectToScreen() {
        // Setting the flag makes the next launch's onCreate skip the pager and go to
        // ProtectionLevelActivity or MainActivity.
        App.getInstance().getPreferenceSettings().setIntroPageDisplayed(true);
        Intent authIntent = new Intent(IntroSecurityActivity.this,
                ProtectionLevelActivity.class);
        startActivity(authIntent);
        finish();
    }

    private void redirectToScreenPrivacy() {
        // Does not finish, so Back returns to the intro.
        Intent authIntent = new Intent(IntroSecurityActivity.this,
                PrivacySettingActivity.class);
        authIntent.putExtra("isShow",false);
        startActivity(authIntent);
    }

    private void redirectToScreen(int type) {

        Intent authIntent = new Intent(IntroSecurityActivity.this,
                Termsactivity.class);
        // The type extra is 0 for terms of service and 1 for the legal notice, as set in
        // makeLinkClickable.
        authIntent.putExtra("type",type);
        startActivity(authIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so it no longer points at a destroyed activity.
        introSecurityActivity = null;

    }
}
