package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the UI thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted( boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter( DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths) {
		return new File( paths[0]).delete();
	}

	@Override
	protected void onPostExecute( Boolean result) {
		callback.onDeleted( result);
	}
}
