/*
 * Receives connectivity broadcasts and, when the attached network info reports DISCONNECTED, shows
 * a dialog from the supplied builder titled with that state; other states and a missing extra are
 * ignored.
 */
package com.mirino.appmart.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
	AlertDialog.Builder alert;
	
	public ConnectivityReceiver(AlertDialog.Builder alert) {
		this.alert = alert;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo netInfo = intent.getParcelableExtra(
				ConnectivityManager.EXTRA_NETWORK_INFO);
		if (netInfo != null && netInfo.getState() == NetworkInfo.State.DISCONNECTED) {
			// Each disconnect builds and shows a new dialog from the same builder.
			alert.setTitle(NetworkInfo.State.DISCONNECTED + "").show();
			Log.d("Network", NetworkInfo.State.DISCONNECTED + "");
		}
	}	
}
