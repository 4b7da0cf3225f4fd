// Stand-in for the legacy Google AdMob SDK (com.google.ads): a network with no ad to serve.
package com.google.ads;

public interface Ad {
}
