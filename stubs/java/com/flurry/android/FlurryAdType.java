// Stand-in for Flurry Ads (com.flurry.android): a network with no ad to serve.
package com.flurry.android;

/**
 * Empty here; the SDK defines ad types.
 */
public enum FlurryAdType {
}
