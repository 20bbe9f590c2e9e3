// Stand-in for the ads AdRequest (shortened ads.c) and its Builder (c.a).
package com.google.android.gms.ads;

public class c {

    public static class a {
        /** build. */
        public c a() {
            return new c();
        }
    }
}
