// Stand-in for the change-log dialog of the maker's helper library: a plain dialog naming the installed version.
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ChangeLogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception ignore) {
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()))
                .setMessage("Version " + version)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
