// Stand-in for the Android Market in-app billing v1 sample (com.android.vending.billing).
// The purchase history in SQLite: table history, one row per order.
package com.android.vending.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";

	private final SQLiteOpenHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + " (_id TEXT PRIMARY KEY, state INTEGER, "
						+ "productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/** The state of the newest order of the product, as a PurchaseState ordinal; -1 when unknown. */
	public int getPurchaseState(String productId) {
		Cursor cursor = mDatabaseHelper.getReadableDatabase().query(PURCHASE_HISTORY_TABLE_NAME,
				new String[] { "state" }, "productId=?", new String[] { productId }, null, null,
				"purchaseTime DESC", "1");
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/** Records the order. */
	synchronized void updatePurchase(String orderId, String productId, Consts.PurchaseState state,
			long purchaseTime, String developerPayload) {
		// Unlike the sample's updatePurchase, which returns how many times the product has been
		// bought and keeps a second purchased table of those counts, this stub writes only the
		// history row and returns nothing.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues order = new ContentValues();
		order.put("_id", orderId);
		order.put("state", state.ordinal());
		order.put("productId", productId);
		order.put("developerPayload", developerPayload);
		order.put("purchaseTime", purchaseTime);
		db.replace(PURCHASE_HISTORY_TABLE_NAME, null, order);
	}
}
