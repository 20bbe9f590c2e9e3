package com.mivavan.diary.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.mivavan.diary.R;
import com.mivavan.diary.backup.BackupFragment;
import com.mivavan.diary.editor.PlaceEditor;
import com.mivavan.diary.settings.AdvancedFragment;
import com.mivavan.diary.settings.LookFeelFragment;
import com.mivavan.diary.settings.NotificationFragment;
import com.mivavan.diary.settings.SecurityFragment;

public class WrapperActivity extends BaseActivity {
    private void addFragment(int title, Fragment fragment) {
        setTitle(title);
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    private void addFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    private static Intent buildIntent(final Context context, int fragmentId, int flags) {
        return new Intent(context, WrapperActivity.class).putExtra("f", fragmentId).putExtra("0", flags);
    }

    public static void start(Fragment fragment, int fragmentId, Bundle extras, int code) {
        Intent i = buildIntent(fragment.getActivity(), fragmentId, 0);
        i.putExtras(extras);
        fragment.startActivityForResult(i, code);
    }

    public static void start(Context context, int fragmentId, int flags) {
        context.startActivity(buildIntent(context, fragmentId, flags));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean full = (getIntent().getIntExtra("0", 0) & 1) != 0;
        if (full) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrapper);
        initBannerAd();
        switch (getIntent().getIntExtra("f", 0)) {
            case 0:
                addFragment(R.string.look_feel, new LookFeelFragment());
                break;
            case 1:
                addFragment(R.string.security, new SecurityFragment());
                break;
            case 2:
                addFragment(R.string.notification, new NotificationFragment());
                break;
            case 3:
                BackupFragment frag = new BackupFragment();
                frag.setCallBack(new BackupFragment.UpdateData() {
                    @Override
                    public void updateContent() {
                        sendBroadcast(new Intent("load_data_diary_item"));
                    }
                });
                addFragment(R.string.backup_restore, frag);
                break;
            case 4:
                addFragment(R.string.advanced, new AdvancedFragment());
                break;
            case 5:
                PlaceEditor placeSelectorFragment = new PlaceEditor();
                placeSelectorFragment.setArguments(getIntent().getExtras());
                addFragment(placeSelectorFragment);
                break;
        }
    }

    @Override
    protected boolean onHome() {
        finish();
        return true;
    }

}
