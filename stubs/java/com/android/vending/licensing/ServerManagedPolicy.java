// Stand-in for Google's old License Verification Library (com.android.vending.licensing).
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
