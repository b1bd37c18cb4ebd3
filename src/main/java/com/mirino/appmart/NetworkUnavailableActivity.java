/*
 * Shows a dialog reporting a network problem, with retry and cancel buttons handled by one
 * listener. Retry relaunches MainActivity and closes this screen; cancel only closes it.
 */
package com.mirino.appmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class NetworkUnavailableActivity  extends Activity {

	AlertDialog.Builder networkAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One listener serves both buttons by switching on which; any other button code falls
		// through and does nothing.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			 @Override
			public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	Intent mainIntent = new Intent();
					mainIntent.setClass(getApplicationContext(), MainActivity.class);
					startActivity(mainIntent);
					finish();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            finish();
		            break;
		        }
		    }
		};
		
		// setCancelable(false) stops Back from dismissing the dialog, so only the two buttons
		// leave this screen.
		networkAlert = new AlertDialog.Builder(this);
		networkAlert.setTitle(getResources().getString(R.string.network_issue))     
		.setMessage(getResources().getString(R.string.network_issue_desc))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.retry), dialogClickListener)
		.setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener)
		.show();
	}

}
