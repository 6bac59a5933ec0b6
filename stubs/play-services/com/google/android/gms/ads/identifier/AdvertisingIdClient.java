// Stand-in for Google Play services' advertising id, an ad service not rebuilt here: only the
// members this client calls. There is no id unless a test's own call sets one.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    /** The device's advertising id; null until a test sets one. */
    public static volatile String advertisingId = null;

    /** Fails as the real look-up does when no id can be had. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = advertisingId;
        if (id == null) {
            throw new IOException("advertising id unavailable");
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
