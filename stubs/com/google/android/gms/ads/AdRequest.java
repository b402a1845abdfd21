/*
 * Stand-in for Google Mobile Ads, an ad service not rebuilt here: a blank ad that loads at once,
 * and that show opens and closes at once.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {

        /** A blank ad has nothing to mediate, so the extras go nowhere. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
