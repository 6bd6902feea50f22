/*
 * Base activity that gives each screen its own AsyncHttpClient and helpers for short toasts and
 * one reusable progress dialog; subclasses call showProgress before a request and dismissProgress
 * when it ends.
 */
package com.cyvivo.iuandroid.lys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;

public class AbsActivity extends Activity {
	protected AsyncHttpClient mClient = new AsyncHttpClient();

	/**
	 * Created on the first showProgress call and reused afterwards, so later calls only swap the
	 * message.
	 */
	private ProgressDialog mProgressDialog;

	public final void showToast(int res) {
		showToast(getString(res));
	}

	public final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public final void showProgress(int res) {
		showProgress(getString(res));
	}

	public final void showProgress(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setIndeterminate(true);
			// Cancelable, so the back key can close the dialog while a request still runs.
			mProgressDialog.setCancelable(true);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	public final void dismissProgress() {
		// Does nothing when no dialog was ever created or it is already closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
