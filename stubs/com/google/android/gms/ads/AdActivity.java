/*
 * Stand-in for Google Mobile Ads' AdActivity (play-services-ads, not served here), the screen that
 * the SDK shows a full-screen ad in. No ad is ever loaded here, so it is a plain activity that
 * shows nothing.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
