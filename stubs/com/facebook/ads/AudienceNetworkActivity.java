/*
 * Stand-in for the Facebook Audience Network SDK's AudienceNetworkActivity (not served here), the
 * screen that the SDK shows a full-screen ad in. No ad is ever loaded here, so it is a plain
 * activity that shows nothing.
 */
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
