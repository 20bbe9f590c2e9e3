// Stand-in for GoogleCloudMessaging (shortened name pf): register gives this install's id, message type read from the intent.
package android.support.v7;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class pf {

    private final Context mContext;

    private pf(Context context) {
        mContext = context.getApplicationContext();
    }

    public static pf a(Context context) {
        return new pf(context);
    }

    /**
     * Registers for the sender and returns the registration id; the same id comes back for the
     * same sender until the app's data is cleared.
     */
    public synchronized String a(String senderId) {
        SharedPreferences prefs = mContext.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString(senderId, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(senderId, id).apply();
        }
        return id;
    }

    /** The message type of a received intent: its "message_type" extra, "gcm" when absent. */
    public String a(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
