// Stand-in for Google Mobile Ads' native content ad, which no registry serves here. No ad server
// hands one out; the map list only tells its rows apart by this type.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {
}
