package com.zenlelor.nusdk.adbar;

import com.zenlelor.nusdk.core.NuListener;

/**
 * Represents an interface to receive notifications from AdBar.
 */
interface AdBarListener extends NuListener {
  
}
