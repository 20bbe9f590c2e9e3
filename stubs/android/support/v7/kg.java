// Stand-in for Crashlytics under its shortened name (kit, setString, logException): records nothing.
package android.support.v7;

public class kg {

    public static void a(String key, String value) {
    }

    public static void a(Throwable e) {
    }
}
