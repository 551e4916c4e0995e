/*
 * Drives the Audio112051 screen under Robolectric the way a user would, with AudioService and
 * AudioCacheService built once per test and their binders registered so the screen's bindService
 * calls reach those same instances. Helpers tap views, lay out and press RecyclerView rows, and
 * pick row-menu or options-menu entries. Each helper then idles the main looper and runs
 * deliver(), so state the screen sent to the service is in place before the next assertion. Only
 * AudioService start commands are executed. Every other started service is kept in otherServices,
 * where tests read what the screen asked FileDownloader or SetRingtoneService to do. close()
 * destroys every opened screen first and the services after them.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The audio screen Audio112051, tried as a user would, with the test acting as the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio112051Test {
    /**
     * Prefix of the app's own intent actions and extras, such as P + "audio.action.START" and P +
     * "extra.FROM_URI". A lookup only succeeds when the full string equals the one the app builds.
     */
    private static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * controller and screen always point at the screen opened last, and the row, text, tap and
     * pickOption helpers act on that screen only.
     */
    private ActivityController<Audio112051> controller;
    private Audio112051 screen;
    /** Intents for services other than AudioService, which the host does not run unless a test does. */
    private final List<Intent> otherServices = new ArrayList<>();

    /** The host: both services run and are handed out on bind; every track plays for 3 s. */
    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Every data source the shadow player opens reports a 3000 ms duration and no preparation
        // delay. That is why the total time reads 0:03 and why a seek to 2000 ms stays inside the
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // These service instances are shared by every screen a test opens, so modes set through
        // one screen are still held when a second screen binds.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication host = shadowOf(app);
        // Robolectric hands back the binder only for an intent equal to the one the screen binds
        // with, action and component included.
        host.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The screens close and the services end, so nothing of this test is left registered. */
    @After
    public void close() {
        // Tears down every controller opened, not just the latest, because some tests open a
        // second screen over the first.
        for (ActivityController<Audio112051> opened : controllers)
            opened.pause().stop().destroy();
        // The services are destroyed only after all screens are gone, so no screen is still bound
        // to a destroyed service.
        audio.onDestroy();
        cache.onDestroy();
        // Drops the descriptor transform a test installed, which would otherwise stay in effect
        // for later tests in the same run.
        DataSource.reset();
        idle();
    }

    /**
     * Every controller built by open(). A test that destroys one itself removes it from this list
     * first, so close() does not destroy it a second time.
     */
    private final List<ActivityController<Audio112051>> controllers = new ArrayList<>();

    private Audio112051 open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // options menu exist when open returns.
        controller = Robolectric.buildActivity(Audio112051.class, intent).setup();
        controllers.add(controller);
        screen = controller.get();
        // Runs the callbacks posted during setup, such as the service connections, so the screen
        // is bound by the time a test acts.
        idle();
        return screen;
    }

    private static void idle() {
        // Runs only the tasks already due and does not advance the looper clock; tests that need
        // time to pass call idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the services the screen started to them, as Android would. */
    private void deliver() {
        Intent intent;
        // Consumes the started-service queue, so each intent is handled exactly once: it is either
        // run on audio or kept in otherServices. Intents started while one is being handled are
        // picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                audio.onStartCommand(intent, 0, 1);
            else
                otherServices.add(intent);
            idle();
        }
    }

    /**
     * Keeps the order in which the services were started, so get(0) is the first start of that
     * service and get(1) the second.
     */
    private List<Intent> started(Class<?> service) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : otherServices)
            if (service.getName().equals(intent.getComponent().getClassName()))
                intents.add(intent);
        return intents;
    }

    /** The host's answer to Settings.System.canWrite, as the system settings screen sets it. */
    private void allowWriteSettings(boolean allowed) {
        // 23 is AppOpsManager.OP_WRITE_SETTINGS.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(23,
                android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private View row(int index) {
        // Robolectric runs no layout pass by itself, so the list is measured and laid out by hand
        // before asking for a holder. Only rows that fit in the 480x800 area get a holder.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private TextView text(int id) {
        return screen.findViewById(id);
    }

    /**
     * Idling first and then delivering means both the click's posted work and any service command
     * it caused have finished before the caller asserts.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        idle();
        deliver();
    }

    private void playRow(int index) {
        row(index).performClick();
        idle();
        deliver();
    }

    /** Long-presses a row and picks the context menu entry with the given title, as a tap would. */
    private void pickFromRowMenu(int index, int title) {
        // performLongClick returns true only when a handler consumed the press, so a row with no
        // long-press handling fails here rather than later.
        assertTrue(row(index).performLongClick());
        idle();
        // The row menu is expected to be a list AlertDialog; the latest dialog is the one this
        // long-press just opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text against the localized title, so the
            // helper keeps working whatever order the menu lists them in.
            if (screen.getString(title).equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No entry " + screen.getString(title));
    }

    private List<String> rowMenuTitles(int index) {
        assertTrue(row(index).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            titles.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        // Dismissing the menu means the next long-press shows its own dialog as the latest one.
        menu.dismiss();
        return titles;
    }

    private Menu optionsMenu() {
        return shadowOf(screen).getOptionsMenu();
    }

    private void pickOption(int id) {
        // onPrepareOptionsMenu is called by hand, as Android does before showing the menu, so
        // check states reflect the service's current modes before the click.
        screen.onPrepareOptionsMenu(optionsMenu());
        shadowOf(screen).clickMenuItem(id);
        idle();
        deliver();
    }

    @Test
    public void startScreenListsItAndItOpensWithOneRowPerTrackAndIdleControls() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // clickRow returns the intent the start screen fired for the row with the given title.
        Intent intent = StartScreenTest.clickRow(main, main.getString(R.string.Audio112051_activity_title));
        assertEquals(Audio112051.class.getName(), intent.getComponent().getClassName());

        open(intent);
        assertEquals(screen.getString(R.string.Audio112051_activity_title), String.valueOf(screen.getTitle()));
        String[] titles = screen.getResources().getStringArray(R.array.Audio112051_track_titles);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, both times show 0:00, the title shows no_track, and only the play
        // button is visible.
        assertEquals("0:00", text(R.id.time_current).getText().toString());
        assertEquals("0:00", text(R.id.time_total).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        // A null intent opens the screen as a plain launch with no extras.
        open(null);
        // Row index 1 is the second entry, so the title shown must be "Track 2".
        playRow(1);
        assertTrue(audio.isPlaying());
        assertEquals("Track 2", text(R.id.track_title).getText().toString());
        assertEquals("0:03", text(R.id.time_total).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        // The elapsed time follows playback.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // Advancing the looper clock by 1100 ms lets at least one progress update run, and about
        // 1.1 s of playback formats as 0:01.
        assertEquals("0:01", text(R.id.time_current).getText().toString());

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // Next moves from the second track to the third, and prev goes back to the second.
        tap(R.id.next);
        assertEquals("Track 3", audio.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals("Track 2", audio.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The 2000 ms progress
        // seeks the service and shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current).getText().toString());
    }

    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() {
        open(null);
        playRow(0);
        TextView time = text(R.id.time_current);
        // While playing, the time must stay visible at each of four blink intervals.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        tap(R.id.pause);
        boolean hidden = false;
        boolean shown = false;
        // While paused, both states must show at least once over four intervals. This proves the
        // time toggles without depending on the exact phase it starts in.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
            hidden |= time.getVisibility() == View.INVISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);
        tap(R.id.play);
        // Resuming must leave the time visible at once, whatever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatStepThroughTheirModesAndAreKept() {
        open(null);
        playRow(0);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The resource id of the off icon is kept to prove that the icon changes.
        Object offIcon = shadowOf(repeat.getDrawable()).getCreatedFromResId();
        // Each tap steps the repeat mode from off to one track and then to all tracks, with a
        // toast naming the new mode.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(offIcon, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);

        // Removed from the list before being destroyed here, so close() skips it.
        controllers.remove(controller);
        controller.pause().stop().destroy();
        open(null);
        screen.onPrepareOptionsMenu(optionsMenu());
        // A fresh screen must show the modes set through the earlier one as checked options.
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // Options-menu entries set a mode directly instead of stepping through the modes.
        pickOption(R.id.repeat_mode_off);
        pickOption(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shareSendsTheCurrentTrackAndStopStopsTheService() {
        open(null);
        playRow(2);
        pickOption(R.id.share);
        // The share intent is started as a plain ACTION_SEND whose text is listening_to formatted
        // with the current track's title, "Track 3" for row 2.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 3"), share.getStringExtra(Intent.EXTRA_TEXT));

        pickOption(R.id.stop);
        // After stop, the service reports stopped and the screen returns to showing the play
        // button.
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuOffersTheTrackActionsAndShowsTrackInfoWithTheTagsFound() {
        open(null);
        List<String> titles = rowMenuTitles(0);
        assertTrue(titles.contains(screen.getString(R.string.audio_context_menu_track_info)));
        assertTrue(titles.contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(titles.contains(screen.getString(R.string.audio_context_menu_notification_sound)));
        assertTrue(titles.contains(screen.getString(R.string.audio_context_menu_alarm_sound)));
        assertTrue(titles.contains(screen.getString(R.string.audio_context_menu_share)));
        // Without a phone there is no ringtone to set.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The phone type is read each time the menu is built, so with no phone the second
        // long-press has no ringtone entry.
        assertFalse(rowMenuTitles(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));

        // Every asset the screen opens carries these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Because every descriptor maps to the key "asset", the tags registered under it answer
        // for whichever asset the screen opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = waitForInfoDialog();
        // The progress dialog shown during the lookup is the one right before the info dialog in
        // the shown list.
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reciter", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Placeholder sound 2, 0.3 s", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // No album tag was registered, so the album heading is hidden; the shoutcast row is hidden
        // for this track.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Share from the row menu sends the track's text.
        info.dismiss();
        pickFromRowMenu(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Track 1"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private Dialog waitForInfoDialog() {
        // The lookup finishes off the main thread, so the loop alternates idling the main looper,
        // which runs posted results, with 10 ms real sleeps. It gives up after 500 rounds, about 5
        // s, and returns the first showing dialog that has the title field.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.findViewById(R.id.title_text) != null && dialog.isShowing())
                return dialog;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No track info dialog");
    }

    @Test
    public void setAsAlarmOnceGrantedMakesTheTrackTheDefaultAlarm() {
        // Storage is reported mounted so that setting an alarm sound goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts out denied, so the screen has to send the user to the
        // system settings screen.
        allowWriteSettings(false);
        open(null);
        pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        // WRITE_SETTINGS is asked for through the system settings screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Access is granted before the result arrives, as when the user turns the setting on and
        // comes back.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        // Then the storage permission, answered yes.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        deliver();
        Intent ringtone = started(SetRingtoneService.class).get(0);
        // deliver() runs only AudioService, so SetRingtoneService is built here by hand and given
        // the intent the screen started.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, ringtone).create().get();
        service.onStartCommand(ringtone, 0, 1);
        // Setting the default alarm finishes asynchronously, so the loop polls up to 500 times
        // with 10 ms sleeps until a URI is set.
        for (int i = 0; i < 500 && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) == null; i++) {
            idle();
            sleep();
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withWriteSettingsRefusedNothingIsSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        open(null);
        pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Cancelled while access is still denied: no storage permission is requested, no ringtone
        // service starts, and no alarm is set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        deliver();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(started(SetRingtoneService.class).isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A cache menu entry as Android delivers it: its group is the action, its id the row. */
    private void pickCacheEntry(int group, int row) {
        // The item's id is the row index, and the group chooses the cache action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        idle();
        deliver();
    }

    @Test
    public void cacheMenuGroupsReachTheCacheService() {
        open(null);
        // The cache keys tracks by their entry in the track files array, and index 1 belongs to
        // row 1.
        String uri = screen.getResources().getStringArray(R.array.Audio112051_track_files)[1];
        // Assets are not downloaded: queue (12) and play after download (11) leave the cache alone.
        pickCacheEntry(12, 1);
        pickCacheEntry(11, 1);
        assertFalse(cache.contains(uri));
        assertTrue(started(FileDownloader.class).isEmpty());

        // Reset (18) of the playing track rewinds it and clears its stored position.
        playRow(1);
        // Seeking to 2000 ms first makes the reset's rewind measurable.
        audio.seekTo(2000);
        pickCacheEntry(18, 1);
        assertTrue(cache.contains(uri));
        assertEquals(0, cache.getItem(uri).position);
        // A position below 1000 ms shows that playback went back from 2000.
        assertTrue(audio.getCurrentPosition() < 1000);

        // Cancel (13) and remove (19) go to the service, which has nothing queued or cached for it.
        pickCacheEntry(13, 1);
        pickCacheEntry(19, 1);
        // After cancel and remove, the cache still knows the track, with status NONE.
        assertEquals(CacheItem.Status.NONE, cache.getItem(uri).status);
        assertTrue(started(FileDownloader.class).isEmpty());

        // On-demand addresses are downloaded: queue (12), and play after download (11) with its PLAY intent.
        Playlist playlist = (Playlist) org.robolectric.util.ReflectionHelpers.getField(screen, "playlist");
        playlist.items.set(0, new AudioItem("http://127.0.0.1:1/a.mp3", AudioItem.Type.URL, "A", ""));
        playlist.items.set(2, new AudioItem("http://127.0.0.1:1/b.mp3", AudioItem.Type.URL, "B", ""));
        pickCacheEntry(12, 0);
        pickCacheEntry(11, 2);
        // FileDownloader is only recorded and never run, so nothing is fetched from the
        // unreachable loopback port. The queue request is started first and play-after-download
        // second.
        assertEquals("http://127.0.0.1:1/a.mp3", started(FileDownloader.class).get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals("http://127.0.0.1:1/b.mp3", started(FileDownloader.class).get(1).getStringExtra(P + "extra.FROM_URI"));
        // Only the play-after-download request carries AUTOPLAY set to true.
        assertTrue(started(FileDownloader.class).get(1).getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void aConfigurationChangeKeepsTheInfoDialogAndTheStatusTextAndTheNotificationOpensTheScreen() {
        open(null);
        playRow(0);
        pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        waitForInfoDialog();
        // recreate() destroys the activity and builds a new one from its saved state, so screen is
        // fetched again from the controller.
        controller.recreate();
        screen = controller.get();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info dialog restored after recreation still shows the first track.
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Track 1", text(R.id.track_title).getText().toString());

        // Reads the intent inside the PendingIntent of the service's last foreground notification.
        Intent fromNotification = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio112051.class.getName(), fromNotification.getComponent().getClassName());
        // Opening that intent on a new screen shows the track that is playing, with the pause
        // button visible.
        open(fromNotification);
        assertEquals("Track 1", text(R.id.track_title).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void timeFormatterPrintsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Negative times clamp to 0:00, and 59999 ms truncates down to 0:59 rather than rounding
        // up.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3601000 ms is 1 h, 0 min, 1 s, so an hours field appears ahead of zero-padded minutes.
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }
}
