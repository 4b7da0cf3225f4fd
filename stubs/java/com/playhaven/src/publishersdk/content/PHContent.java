// Stand-in for the PlayHaven Android SDK (com.playhaven.src): a network with no content to serve.
package com.playhaven.src.publishersdk.content;

public class PHContent {
}
