// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): an item of the catalogue.
package com.amazon.inapp.purchasing;

public class Item {
	private final String price;
	private final String title;
	private final String description;

	Item(String price, String title, String description) {
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
