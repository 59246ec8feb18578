/*
 * Subclasses the Audience Network activity without adding or overriding anything.
 */
package com.opera.max.ads.facebook;

import com.facebook.ads.AudienceNetworkActivity;

public class FbAffinityAudienceNetworkActivity extends AudienceNetworkActivity {
}
