package com.dalnemex.tinyterm;

import android.content.Context;
import android.os.AsyncTask;

import com.dalnemex.tinyterm.te.TEDebug;

import java.io.InputStream;

/**
 * Imports a configuration bundle from a stream in the background (CenImportManager) and reports
 * the start and the outcome to its EventHandler on the main thread. The stream is closed by the
 * import.
 */
public class CenConfigImportTask extends AsyncTask<InputStream, Void, Boolean> {

	public static interface EventHandler {
		void onPreExecute();
		void onPostExecute(Boolean success);
	}

	private Context context;
	private EventHandler mEventHandler;

	public CenConfigImportTask(Context context, EventHandler eventHandler) {
		this.context = context.getApplicationContext();
		this.mEventHandler = eventHandler;
	}

	@Override
	protected void onPreExecute() {
		if (mEventHandler != null)
			mEventHandler.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(InputStream... params) {
		if (params.length != 1)
			return false;

		try {
			return CenImportManager.handleTTConfigImport(context, params[0]);
		}
		catch (CenCustomException e) {
			TEDebug.logException(e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (mEventHandler != null)
			mEventHandler.onPostExecute(success);
	}
}
