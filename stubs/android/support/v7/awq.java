// Stand-in for Fabric under its shortened name (Fabric.with): starts no kit and installs no handler.
package android.support.v7;

import android.content.Context;

public class awq {

    public static void a(Context context, kg kit) {
    }
}
