// Stand-in for Google Mobile Ads' MobileAds, which no registry serves here. There is no ad server,
// so initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
