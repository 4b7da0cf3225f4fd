// Stand-in for the OpenFeint SDK (com.openfeint): nobody is signed in, so every submit and unlock fails.
package com.openfeint.api.resource;

public class Leaderboard {
	public Leaderboard(String resourceID) {
	}
}
