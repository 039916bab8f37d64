/*
 * Checks that a fresh IntroSecurityActivity opens on page 0 of its pager, showing the
 * intro_protect text and a "Next" button, and is not finishing.
 */
package com.soldato.whocalled.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.TextView;

import com.soldato.whocalled.R;
import com.soldato.whocalled.viewmodels.NonSwipeableViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsTheIntroFirstPage() {
        IntroSecurityActivity activity = Robolectric.buildActivity(IntroSecurityActivity.class).setup().get();
        NonSwipeableViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        TextView text = pager.findViewById(R.id.tv_intro);
        assertEquals(activity.getString(R.string.intro_protect), text.getText().toString());
        // The button label is compared with a literal string rather than a resource.
        assertEquals("Next", ((Button) activity.findViewById(R.id.btnNext)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
