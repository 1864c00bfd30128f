// Stand-in for Google Mobile Ads' AdRequest, which no registry serves here. There is no ad server
// to send the test devices to, so the request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The id is ignored here, unlike Google Mobile Ads, which marks requests from that device
         * as test requests.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
