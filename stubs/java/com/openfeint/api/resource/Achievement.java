// Stand-in for the OpenFeint SDK (com.openfeint): nobody is signed in, so every submit and unlock fails.
package com.openfeint.api.resource;

public class Achievement {
	public abstract static class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public void onFailure(String exceptionMessage) {
		}
	}

	public Achievement(String resourceID) {
	}

	public void unlock(UnlockCB cb) {
		cb.onFailure("Not signed in to OpenFeint");
	}
}
