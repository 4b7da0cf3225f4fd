// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
	private final Map<String, Item> itemData;

	ItemDataResponse(Map<String, Item> itemData) {
		this.itemData = itemData;
	}

	/** The catalogue's items among those asked, by SKU. */
	public Map<String, Item> getItemData() {
		return itemData;
	}
}
