// Stand-in for the interface of the Samsung IAP app's service (com.sec.android.iap, AIDL IAPConnector): the
// calls the game's IAP helper makes, each answering a Bundle (STATUS_CODE, ERROR_STRING, RESULT_LIST). The app
// itself is not here; its Stub serves only a binder in the game's own process.
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
	Bundle init(int mode) throws RemoteException;

	Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType)
			throws RemoteException;

	Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate,
			String endDate) throws RemoteException;

	abstract class Stub extends Binder implements IAPConnector {
		private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The connector behind the binder, or null when the binder is not one. */
		public static IAPConnector asInterface(IBinder binder) {
			// A remote binder gives null here; AIDL code wraps it in a proxy.
			return binder == null ? null : (IAPConnector) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
