/*
 * Base activity that, once started, installs the layout's toolbar as the support action bar and
 * shows the activity title in a separate title text view, blanking the action bar's own title so
 * it isn't drawn twice.
 */
package com.soldato.whocalled.ui.activity;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.soldato.whocalled.R;

public abstract class AbsAppBarActivity extends AppCompatActivity {

	AppBarLayout mAppBarLayout;
	Toolbar mToolbar;
	TextView mTextTitle;

	@Override
	protected void onStart() {
		super.onStart();

		mToolbar = findViewById(R.id.toolbar);

		mTextTitle = findViewById(R.id.toolbar_title);
		mTextTitle.setText(getTitle());

		setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle("");
	}

	protected void setLabel(String title) {
		mTextTitle.setText(title);
	}

	protected Toolbar getToolBar() {
		// The lookup is repeated here so subclasses can get the toolbar even before onStart has
		// run.
		if (mToolbar == null)
			mToolbar = findViewById(R.id.toolbar);
		return mToolbar;
	}
}
