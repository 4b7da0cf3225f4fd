/*
 * Activity whose creation does nothing and which declines to show an options menu.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class EmptyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
