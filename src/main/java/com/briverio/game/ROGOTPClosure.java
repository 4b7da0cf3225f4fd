/*
 * Shows a dialog on the game activity with the ROG_OTP title and body and an OK button that only
 * dismisses it. Because it builds and shows a dialog, it must run on the UI thread.
 */
package com.briverio.game;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ROGOTPClosure implements Runnable
{    		
    @Override
    public void run()
    {
		AlertDialog alert = new AlertDialog.Builder(GameActivity.selfreference).create();
        
        alert.setTitle(ROG_OTP.AlertTitle);
		alert.setMessage(ROG_OTP.AlertBody);
		           
		// add a listener to the click event
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
			      dialog.dismiss();
			   }
		});
		// show alert
		alert.show();
    }
}
