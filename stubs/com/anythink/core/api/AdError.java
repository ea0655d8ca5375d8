// Stand-in for the ad SDK's AdError: a network with no fill passes one to every failure callback,
// and the app only passes it on.
package com.anythink.core.api;

public class AdError {
}
