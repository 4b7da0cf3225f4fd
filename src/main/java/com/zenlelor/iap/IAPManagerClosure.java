/*
 * Runnable that shows an alert dialog over IAPManager.mainActivity, with the given title and
 * message and a single button that dismisses it. Because it builds and shows a dialog, it has to
 * run on the UI thread, and mainActivity must be set by then.
 */
package com.zenlelor.iap;

import android.app.AlertDialog;
import android.content.DialogInterface;

class IAPManagerClosure implements Runnable
{
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(IAPManager.mainActivity);
        builder.setTitle(_title);
        builder.setMessage(_message);
        
        builder.setPositiveButton(_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    
    IAPManagerClosure(String title, String message, String button)
    {
        _title = title;
        _message = message;
        _button = button;
    }

    private final String _message;
    private final String _button;
    private final String _title;
}
