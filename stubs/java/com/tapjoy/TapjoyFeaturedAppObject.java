// Stand-in for the Tapjoy SDK (com.tapjoy): a network with no ad to serve.
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
