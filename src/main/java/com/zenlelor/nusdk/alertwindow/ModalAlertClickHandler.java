/*
 * Routes a dialog's button index to one of three abstract callbacks, so a subclass handles
 * positive, negative and neutral presses separately; any other index is ignored.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.DialogInterface;

public abstract class ModalAlertClickHandler implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				onModalPositive(dialog);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onModalNegative(dialog);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				onModalNeutral(dialog);
			default:
				break;
		}
	}

	public abstract void onModalPositive(DialogInterface dialog);
	public abstract void onModalNegative(DialogInterface dialog);
	public abstract void onModalNeutral(DialogInterface dialog);

}
