/*
 * Launches MainActivity under Robolectric and prints what each shown screen displays to standard
 * output. With the screen property set, it also clicks the start-list row of that name and opens
 * the activity the click starts. Robolectric does not host bound services, so hostServices
 * registers ready AudioService and AudioCacheService binders before the chosen screen is set up.
 * print walks the view tree depth first and writes web page URLs, non-empty texts, and the rows of
 * adapter views that have no child views yet.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric and prints what its screens show (not part of the test suite):
 * mvn -q test -Dtest=RunApp [-Dscreen="title of a screen on the start list"]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        show(main);
        String name = System.getProperty("screen", "");
        if (name.isEmpty()) {
            return;
        }
        // The first child of the content view is taken as the start list; the cast throws if the
        // layout puts another view there.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int row = 0; row < list.getCount(); row++) {
            // Rows are matched exactly, case included, against the string form of their adapter
            // items.
            if (name.equals(String.valueOf(list.getAdapter().getItem(row)))) {
                shadowOf(list).performItemClick(row);
                // The click only records the started intent; the screen is then built from that
                // same intent, so it gets the extras the start list set.
                Intent intent = shadowOf(main).getNextStartedActivity();
                Class<?> screen = Class.forName(intent.getComponent().getClassName());
                hostServices();
                show(Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get());
                return;
            }
        }
        // Reached only when no row's text equals the requested name.
        throw new AssertionError("No screen named \"" + name + "\" on the start screen");
    }

    /** As Android does, creates the services the audio screens bind to and hands over their binders. */
    private static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        // The bind intent uses the package name plus ".audio.action.START", so a screen that binds
        // with that action and component gets this service's binder.
        host(app, new Intent(app.getPackageName() + ".audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
        host(app, new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
    }

    private static void host(Application app, Intent bind, Service service) {
        // The shadow hands the given binder to any bindService call that matches this intent, as
        // the system would after onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    /** Prints the visible texts, list rows and web pages under a view. */
    private static void print(View view) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getChildCount() == 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int row = 0; row < list.getCount(); row++) {
                System.out.println("  " + list.getItemAtPosition(row));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
