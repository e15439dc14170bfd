package com.jalrovan.phone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BdophoneActivityTest {

    @Test
    public void startLoadsHomePageWithJavaScript() {
        BdophoneActivity activity = Robolectric.setupActivity(BdophoneActivity.class);
        WebView webview = (WebView) activity.findViewById(R.id.webview);
        assertEquals("https://www.jalrovan.com/", shadowOf(webview).getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
    }
}
