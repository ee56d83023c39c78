/*
 * Displays the legal notices page from the app assets in a WebView. Pressing the up arrow in the
 * action bar returns to the previous screen with a slide transition.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dalnemex.libtt.R;

/**
 * Shows the legal notices page shipped in the assets.
 */
public class LegalActivity extends CenActivity
{
    public static final String LEGAL_PAGE_URL = "file:///android_asset/legal.html";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_legal);

        WebView webView = (WebView) findViewById(R.id.legalWebView);
        // The URL points into the APK's assets folder, so the page loads without network access.
        webView.loadUrl(LEGAL_PAGE_URL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        if (item.getItemId() == android.R.id.home)
        {
            finish();
            // Called after finish so that the slide animation replaces the default exit
            // transition.
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
