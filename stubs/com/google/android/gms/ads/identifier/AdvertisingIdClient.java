/*
 * Stand-in for the Google Play services advertising id client
 * (com.google.android.gms.ads.identifier.AdvertisingIdClient). Plain host-service stand-in: there
 * is no Play services here, so the answer carries no advertising id (getId() is null).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(null);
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
