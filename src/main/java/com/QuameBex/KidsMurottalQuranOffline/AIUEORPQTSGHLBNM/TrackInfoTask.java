package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, the type the screens hold and cancel. The result is handed to
 * the task's callback in onPostExecute, so a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
