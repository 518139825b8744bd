package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.os.AsyncTask;

/**
 * A background lookup of track info; the activities hold the running one so they can cancel it.
 * A task that a screen executes through this raw type takes Object params, since it gets an Object[].
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
