// Stand-in for the Audience Network SDK (the ad network is not rebuilt here): only what the project calls.
package com.facebook.ads;

public class AdError {
}
