/*
 * Hosts the push alert dialog: it reads the title, body and button type from the launching intent
 * and shows them with the configured main icon through NotificationMessage.showDialog, whose
 * buttons finish this activity.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.os.Bundle;

import com.zenlelor.nusdk.core.NuCore;

//**************************************************************************************************/
// CLASS: NotificationActivityDialog
//
// 
//**************************************************************************************************/
public class NotificationActivityDialog extends Activity {

	//**********************************************************************************************/
	// OVERRIDE: onCreate(Bundle)
	//
	// 
	//**********************************************************************************************/
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		int nIcon = NuCore.getConfigInfo().MAIN_ICON;
		String strTitle = extras.getString("ALERT_title");
		String strMsg = extras.getString("ALERT_body");
		// getInt returns 0 when ALERT_nbuttons is absent, and showDialog treats 0 as the single OK
		// button (DialogButtonType.CLOSE).
		int nbuttons = extras.getInt("ALERT_nbuttons");
		
		NotificationMessage.showDialog(this, nIcon, strTitle, strMsg, nbuttons);
    }
}
