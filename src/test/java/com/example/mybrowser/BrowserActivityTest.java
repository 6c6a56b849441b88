/*
 * Launches BrowserActivity with a url extra. Its BrowserFragment, found by tag, has a WebView as
 * its root view, and that WebView must load the URL. Back presses go back inside the page history
 * while the WebView can go back, and finish the activity only once it cannot.
 */
package com.example.mybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import browser.BrowserFragment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void showsThePageAndBackStepsBackInIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url", "https://example.test/page");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        BrowserFragment fragment = (BrowserFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BrowserFragment.TAG);
        ShadowWebView web = shadowOf((WebView) fragment.getView());
        assertEquals("https://example.test/page", web.getLastLoadedUrl());

        // Fakes page history, so back is handled inside the page: goBack is called once and the
        // activity keeps running.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        // The count stays at 1, so with no history, back no longer calls goBack and finishes the
        // activity instead.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
