/*
 * Shows one of three hosted pages in a WebView, chosen by the int "type" extra, with a matching
 * toolbar title. A progress overlay is shown before loading and hidden by MyWebViewClient once a
 * page finishes. Links open inside the same WebView, and back steps through its history before the
 * screen closes.
 */
package com.soldato.whocalled.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soldato.whocalled.R;
import com.soldato.whocalled.util.LollipopFixedWebView;

public class Termsactivity extends AppCompatActivity {

    LollipopFixedWebView wvTerms;
    int type = 0;//0 For Terms and conditions, 1 for Legal and 2 for Condition

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsactivity);
        if (getIntent() != null) {
            // A missing extra gives 0. A value outside 0 to 2 sets no title and loads no page, so
            // onPageFinished never fires and the overlay stays visible.
            type = getIntent().getIntExtra("type", 0);
        }
        // Both setToolBar and openURL branch on type, so type must be read first.
        setToolBar();
        wvTerms = findViewById(R.id.wvTerms);
        wvTerms.getSettings().setJavaScriptEnabled(true);
        wvTerms.setWebViewClient(new MyWebViewClient());
        // Shown before loading starts; hidden only in MyWebViewClient.onPageFinished.
        findViewById(R.id.rl_progress).setVisibility(View.VISIBLE);
        openURL();
    }

    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (type == 0) {
            tvTitle.setText("conditions of use & terms of service");
        } else if (type == 1) {
            tvTitle.setText("legal notice & privacy policy");
        } else if (type == 2) {
            // Types 0 and 2 share the same title text, although they load different pages.
            tvTitle.setText("conditions of use & terms of service");
        }

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back_btn));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void openURL() {
        if (type == 0) {
            wvTerms.loadUrl("https://api.callerid.example/terms.html");
        } else if (type == 1) {
            wvTerms.loadUrl("https://api.callerid.example/legal.html");
        } else if (type == 2) {
            wvTerms.loadUrl("https://api.callerid.example/conditions.html");
        }
        wvTerms.requestFocus();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This may fire for each page, including links followed later; the overlay is hidden
            // the first time and is not shown again.
            findViewById(R.id.rl_progress).setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history and closes the screen only when there is
        // nothing left to go back to.
        if (wvTerms != null && wvTerms.canGoBack())
            wvTerms.goBack();
        else
            super.onBackPressed();

    }

}
