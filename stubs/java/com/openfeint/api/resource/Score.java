// Stand-in for the OpenFeint SDK (com.openfeint): nobody is signed in, so every submit and unlock fails.
package com.openfeint.api.resource;

public class Score {
	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);

		public void onFailure(String exceptionMessage) {
		}
	}

	public Score(long score, String displayText) {
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		cb.onFailure("Not signed in to OpenFeint");
	}
}
