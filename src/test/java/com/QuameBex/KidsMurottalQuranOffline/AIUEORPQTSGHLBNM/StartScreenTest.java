/*
 * Checks the start screen's list: for each web screen, clicking the row with that screen's title
 * must start that screen, and the screen must load its own page from the app's assets. The test
 * finds the row through the list's adapter by title. It then builds the screen from the exact
 * intent the click started.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void listsTheWebScreensAndOpensEachOnItsOwnAssetPage() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The three arrays run in parallel: index s pairs a screen class with its row title and
        // its page string resource.
        Class<?>[] screens = {Html39474.class, Html39475.class};
        int[] titles = {R.string.Html39474_activity_title, R.string.Html39475_activity_title};
        int[] pages = {R.string.Html39474_webview_content, R.string.Html39475_webview_content};
        for (int s = 0; s < screens.length; s++) {
            Intent intent = clickRow(main, main.getString(titles[s]));
            assertEquals(screens[s].getName(), intent.getComponent().getClassName());

            Activity screen = Robolectric.buildActivity(screens[s].asSubclass(Activity.class), intent).setup().get();
            String url = shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + screens[s].getSimpleName() + "/index.html", url);
            assertEquals(main.getString(pages[s]), url);
            // Opening the path below the asset root throws if the page is not packaged, so this
            // proves that the URL points at a real asset.
            screen.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
    }

    /** Clicks the start list's row with the given title and returns the intent it started. */
    static Intent clickRow(MainActivity main, String title) {
        // This assumes the list is the first child of the content frame, that is, the view the
        // start screen sets as its content.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int row = 0;
        // The search stops only at a matching row and has no other bound, so the title must be
        // present in the list.
        while (!title.equals(list.getAdapter().getItem(row)))
            row++;
        shadowOf(list).performItemClick(row);
        return shadowOf(main).getNextStartedActivity();
    }
}
