/*
 * Starts SetRingtoneService with an asset AudioItem, an asset folder and a RingtoneManager type,
 * then waits for its single local broadcast, RINGTONE_SET or ERROR. The success case reads the new
 * default alarm back through the content resolver and checks its flags, the folder of its file,
 * and that the copied file equals the asset byte for byte. The failure case uses an asset that
 * does not exist and expects an error that names the track title, with no default ringtone set.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private Intent setSound(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Sleeps between idles because the broadcast may be posted by work on another thread; it
        // gives up after 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast is expected per start; removing it leaves the list empty for the
        // next call.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    private static AudioItem asset(String name) {
        return new AudioItem(name, AudioItem.Type.ASSET, "Al-Fatihah", "");
    }

    @Test
    public void assetTrackBecomesTheDefaultAlarm() throws Exception {
        Intent result = setSound(asset("track1.wav"), "Audio112051", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "RINGTONE_SET", result.getAction());

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        try (Cursor row = app.getContentResolver().query(alarm, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_RINGTONE }, null, null, null)) {
            assertTrue(row.moveToFirst());
            // IS_ALARM is 1 and IS_RINGTONE is 0, so the row is flagged only for the requested
            // type.
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
            File copy = new File(row.getString(0));
            // The copy must sit in a folder named after Environment.DIRECTORY_ALARMS.
            assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
            try (InputStream original = app.getAssets().open("Audio112051/track1.wav")) {
                // The buffer is sized from the copy, so a read that fills it and then reaches end
                // of stream shows the asset has that exact length, and the array compare shows
                // equal content.
                byte[] expected = new byte[(int) copy.length()];
                assertEquals(expected.length, original.read(expected));
                assertEquals(-1, original.read());
                assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void missingAssetBroadcastsError() throws Exception {
        Intent result = setSound(asset("missing.wav"), "Audio112051", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", result.getAction());
        // The error message extra uses the app-wide extra prefix, not the service's own prefix P.
        assertTrue(result.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE")
                .contains("Al-Fatihah"));
        // The failure must leave the default ringtone unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
