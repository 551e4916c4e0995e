/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent checks the
 * track, opens its bytes and hands them to store, then sets the system default and reports the
 * result. store picks the folder and MIME type, then writes the copy through the media store on
 * Android 10 and later, or as a file plus a media row on older versions. copy moves the bytes and
 * always closes the output. Each handled outcome ends in one local broadcast through send, either
 * the success action or ERROR.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset in the
 * playlist's folder, or a file) to the shared folder for that sound type, registers the copy with
 * the media store as that type, sets it as the default through RingtoneManager and broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix keeps the action and extra names unique to this service.
     */
    private static final String PREFIX = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    /**
     * This key is outside PREFIX, and receivers must read the error text under exactly this name.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is treated the same as a missing track.
        AudioItem item = intent != null ? intent.getParcelableExtra(AUDIO_ITEM) : null;
        if (item == null || item.uri == null) {
            sendError(getString(R.string.set_ringtone_no_track));
            return;
        }
        // Without this extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // source supplies the file path and the copy's file name; for an asset it is parsed only
        // for its last segment.
        Uri source = Uri.parse(item.uri);
        Uri uri;
        try {
            // An asset is opened under the playlist's folder when one is given, e.g. folder
            // "audio" and uri "a.mp3" open "audio/a.mp3". A file track is read from the URI's
            // path.
            InputStream in = item.isAsset() ?
                    getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri) :
                    new FileInputStream(source.getPath());
            try {
                // The stream must stay open for the whole copy, so it is closed here and not
                // inside store.
                uri = store(in, source.getLastPathSegment(), item, type);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any read or write failure, including a missing asset, ends as a copy-failed error
            // that names the track.
            sendError(getString(R.string.set_ringtone_copy_failed, item.title));
            return;
        }
        // store returns null when the media store refused the new row.
        if (uri == null) {
            sendError(getString(R.string.set_ringtone_not_registered, item.title));
            return;
        }
        // The default changes only here, after registration succeeded; any earlier failure leaves
        // the old sound in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        send(new Intent(RINGTONE_SET));
    }

    /**
     * Copies the track into the shared folder for the sound type and adds it to the media store
     * as a sound of that type; returns its media store URI, or null if the store refuses it.
     */
    private Uri store(InputStream in, String name, AudioItem item, int type) throws IOException {
        // Alarm and notification types get their own folders; any other type, unknown values
        // included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_RINGTONES;
        // The extension is the text after the last dot, e.g. "Surah.MP3" gives "mp3". A name
        // without a dot uses the whole name, which usually finds no type and falls back to
        // audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // When type is one of the three known values, exactly one of these three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the media store makes the file in the shared folder itself.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // RELATIVE_PATH places the file in the shared folder chosen above, e.g. Ringtones.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // If insert fails, nothing is written and null goes back to the caller; if the output
            // cannot be opened, copy throws.
            if (uri != null)
                copy(in, resolver.openOutputStream(uri));
            return uri;
        }
        // Before Android 10 the file is written straight to public storage and then registered by
        // its path.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; if the folder cannot be made, the FileOutputStream below throws.
        dir.mkdirs();
        File file = new File(dir, name);
        // A file of the same name already in the folder is overwritten.
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Picks the internal or external audio table that matches the file's path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A copy set before keeps its old row; the new row replaces it.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        return resolver.insert(table, values);
    }

    /**
     * Copies all of in into out and closes out even on failure; in stays open for the caller to
     * close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null, and that counts as a copy failure.
        if (out == null)
            throw new IOException("No output");
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }

    private void sendError(String message) {
        send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Receivers' intent filters must list CATEGORY_DEFAULT, or they will not match these
        // intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
