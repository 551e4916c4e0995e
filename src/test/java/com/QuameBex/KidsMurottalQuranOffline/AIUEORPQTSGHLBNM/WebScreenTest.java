/*
 * Runs each behaviour of the web screens on both Html39474 and Html39475 through Robolectric's
 * WebView shadow. It covers how the WebViewClient routes links, the refresh and home menu items,
 * and how the back key walks the page history before finishing the activity. Every test opens a
 * fresh activity per screen class.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Each job is checked in both web screens, which are separate code. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private static final Class<?>[] SCREENS = {Html39474.class, Html39475.class};

    private static Activity open(Class<?> screen) {
        return Robolectric.setupActivity(screen.asSubclass(Activity.class));
    }

    private static ShadowWebView web(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView1));
    }

    @Test
    public void linksForOtherAppsGoToTheSystemAndNotToTheWebView() {
        // Each row pairs a link with the intent action it must produce: tel: must dial, and the
        // others must open a view intent.
        String[][] links = {
            {"tel:5551234", Intent.ACTION_DIAL},
            {"mailto:someone@example.org", Intent.ACTION_VIEW},
            {"geo:0,0?q=Mecca", Intent.ACTION_VIEW},
            {"market://details?id=org.example", Intent.ACTION_VIEW},
        };
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls);
            ShadowWebView web = web(screen);
            String page = web.getLastLoadedUrl();
            WebViewClient client = web.getWebViewClient();
            for (String[] link : links) {
                // Returning true means the client handled the link itself, so the WebView must not
                // load it. The next check confirms that the loaded URL stays the page.
                assertTrue(link[0], client.shouldOverrideUrlLoading((WebView) screen.findViewById(R.id.webView1), link[0]));
                Intent sent = shadowOf(screen).getNextStartedActivity();
                // The message argument names the failing link.
                assertEquals(link[0], link[1], sent.getAction());
                assertEquals(Uri.parse(link[0]), sent.getData());
                assertEquals(page, web.getLastLoadedUrl());
            }
        }
    }

    @Test
    public void webLinkLoadsInTheWebView() {
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls);
            WebView view = (WebView) screen.findViewById(R.id.webView1);
            // Returning false leaves ordinary http links to the WebView, and no intent may be
            // started.
            assertFalse(web(screen).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/page.html"));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void refreshReloadsThePage() {
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls);
            // clickMenuItem returns true only if the screen handled the item. The page must then
            // be reloaded exactly once.
            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            assertEquals(1, web(screen).getReloadInvocations());
        }
    }

    @Test
    public void backGoesBackInThePageHistoryBeforeLeaving() {
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls);
            // The shadow keeps no history of its own: record the two pages a device would have shown.
            web(screen).pushEntryToHistory(web(screen).getLastLoadedUrl());
            web(screen).pushEntryToHistory("file:///android_asset/Html39475/index.html");
            // With two history entries the first back press must call goBack and keep the activity
            // open. The second press, with only one page left, must finish it without another
            // goBack.
            pressBack(screen);
            assertEquals(1, web(screen).getGoBackInvocations());
            assertFalse(screen.isFinishing());
            pressBack(screen);
            assertEquals(1, web(screen).getGoBackInvocations());
            assertTrue(screen.isFinishing());
        }
    }

    private static void pressBack(Activity screen) {
        // Both down and up are sent, as a device sends them, because the screen may act on either
        // one.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void upReturnsToTheStartScreen() {
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls);
            // Home must start the start screen and finish this screen.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
