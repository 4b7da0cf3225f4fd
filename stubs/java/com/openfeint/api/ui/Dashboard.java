// Stand-in for the OpenFeint SDK (com.openfeint): nobody is signed in, so every submit and unlock fails.
// The dashboards open nothing.
package com.openfeint.api.ui;

public class Dashboard {
	public static void open() {
	}

	public static void openAchievements() {
	}

	public static void openLeaderboards() {
	}
}
