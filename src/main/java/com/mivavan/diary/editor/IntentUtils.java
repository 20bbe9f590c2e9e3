/*
 * Launches activities from a fragment or context and guards against failure. One path asks the
 * package manager whether any activity can handle the intent and shows a short toast if none can.
 * Another builds a send intent from a mailto URL and returns whether it started. A third starts an
 * activity with or without a result request and logs anything thrown.
 */
package com.mivavan.diary.editor;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.core.util.Logging;

import java.util.List;

public class IntentUtils {

    /**
     * Returns true only when queryIntentActivities finds at least one matching activity; a null or
     * empty list counts as no handler.
     */
    private static boolean isIntentSafe(Context con, Intent intent) {
        PackageManager packageManager = con.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities != null && activities.size() > 0;
    }

    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        if (fragment == null || fragment.getActivity() == null)
            return;
        boolean safe = isIntentSafe(fragment.getActivity(), intent);
        if (safe) {
            fragment.startActivityForResult(intent, requestCode);
        }
        if (!safe) {
            Toast.makeText(fragment.getActivity(), R.string.cannot_launch_action, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recipient, subject and body come from the parsed mailto URL; any throwable, including a
     * parse failure, is printed and the method returns false.
     */
    public static boolean startEmailIntent(Context con, String mailtoURL) {
        try {
            MailTo mailTo = MailTo.parse(mailtoURL);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            con.startActivity(intent);
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    public static void startPreviewActivityFromFragment(Fragment context, Intent intent, int requestCode) {
        try {
            // A request code of zero means a plain start with no result delivered back to the
            // fragment.
            if (requestCode == 0) {
                context.startActivity(intent);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        } catch (Throwable throwable) {
            Logging.e(throwable);
        }
    }
}
