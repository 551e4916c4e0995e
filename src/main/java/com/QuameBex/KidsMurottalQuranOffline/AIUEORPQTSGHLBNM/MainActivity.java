/*
 * Builds a ListView in code. Each screen class's simple name becomes a string resource name that
 * is looked up by identifier, and a tap starts the class at the tapped position.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the app's screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity {

    /** The screens; each one's title is R.string.<class name>_activity_title. */
    private static final Class<?>[] SCREENS = {
        Audio112051.class,
        Audio112057.class,
        Audio112062.class,
        Audio112063.class,
        Html39474.class,
        Html39475.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // getIdentifier returns 0 when no such string exists, and getString(0) then throws, so
            // every class in SCREENS needs its title resource.
            titles[i] = getString(getResources().getIdentifier(SCREENS[i].getSimpleName() + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes SCREENS directly, since titles was filled in the same
                // order.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
