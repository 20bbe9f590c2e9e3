/*
 * Screen that lists the backup archives found in two folders on external storage, one folder per
 * source, and runs backup, restore and delete from that list. The list is rebuilt by clearing the
 * shared list and rescanning both folders after a delete or a successful backup. A restore can
 * start by tapping a listed archive, or by picking a file (request 147) and then choosing its
 * source in a dialog. Either way the path and source are kept in fields that survive recreation
 * through the saved bundle, and the restore runs once a diary is chosen (request 145). A backup
 * starts from the floating button, picks a diary (request 146), shows a warning, and then runs
 * through BackupHelper, whose callback shows and dismisses a progress dialog.
 */
package com.mivavan.diary.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.DiaryManager;
import com.mivavan.diary.backup.model.BackUpZip;
import com.mivavan.diary.backup.model.KeyParserXml;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.fragment.BaseFragment;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.Config;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class BackupFragment extends BaseFragment implements View.OnClickListener, KeyParserXml {

    ListView mListFileBackUp;
    /**
     * Path of the archive chosen for restore or delete; while it is empty, actionDelete deletes
     * nothing.
     */
    String mPathFileSelected = "";
    /**
     * Source of the chosen archive, passed with the path into RestoreItem; it defaults to
     * BETTER_DIARY.
     */
    SOURCE mSourceSelected = SOURCE.BETTER_DIARY;
    private BackupFileAdapter mAdapter;
    private ArrayList<BackUpZip> mArrayBackUpZip;
    private FloatingActionButton mFloatBtnNewBackUp;
    BackupHelper mBackUpHelper;
    /**
     * Progress dialog shown by the BackupHelper callbacks; onPause sets it to null, so each
     * callback checks for null before dismissing it.
     */
    ProgressDialog mProgressDialog;

    /**
     * Implemented by the host and set through setCallBack; updateContent is called after a
     * successful restore.
     */
    public interface UpdateData {
        public void updateContent();
    }

    UpdateData mCallBackUpdate;

    /**
     * Request code 145 brings the result back to onActivityResult, which then restores the archive
     * at mPathFileSelected.
     */
    final void actionRestore() {
        // Pick the diary to restore into
        Intent intent = new Intent(getActivity(), DiaryManager.class);
        startActivityForResult(intent, 145);
    }

    /**
     * Runs only after the confirm dialog. The list is rescanned even when nothing was deleted, so
     * it keeps matching the folder contents.
     */
    final void actionDelete() {
        if (!TextUtils.isEmpty(mPathFileSelected)) {

            File fileDel = new File(mPathFileSelected);
            if (fileDel.exists()) {
                fileDel.delete();
            }
        }
        refreshListBackUp();
    }

    /**
     * Appends one DIARO entry per file in the folder, using its name, its path, its modification
     * time as the creation time, and its length in bytes. Any exception stops the scan and is
     * printed, and the entries already added stay in the list.
     */
    private void getDiaroBackUpZip() {

        try {
            File file = new File(Environment.getExternalStorageDirectory()
                    + MyZipCoder.FOLDER_DIARO_BACKUP_PATH);

            if (file.exists()) {
                for (File f : file.listFiles()) {
                    String name = f.getName();
                    String path = f.getPath();
                    long timeModified = f.lastModified();
                    long size = f.length();

                    BackUpZip backUpZip = new BackUpZip();
                    backUpZip.setName(name);
                    backUpZip.setPath(path);
                    backUpZip.setTimeCreated(timeModified);
                    backUpZip.setSize(size);
                    backUpZip.setSource(SOURCE.DIARO);
                    mArrayBackUpZip.add(backUpZip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan as getDiaroBackUpZip, run on the app's own backup folder, with each entry tagged
     * BETTER_DIARY.
     */
    private void getDiaryBackUpZip() {

        try {
            File file = new File(Environment.getExternalStorageDirectory()
                    + MyZipCoder.FOLDER_DIARY_BACKUP_PATH);

            if (file.exists()) {
                for (File f : file.listFiles()) {
                    String name = f.getName();
                    String path = f.getPath();
                    long timeModified = f.lastModified();
                    long size = f.length();

                    BackUpZip backUpZip = new BackUpZip();
                    backUpZip.setName(name);
                    backUpZip.setPath(path);
                    backUpZip.setTimeCreated(timeModified);
                    backUpZip.setSize(size);
                    backUpZip.setSource(SOURCE.BETTER_DIARY);
                    mArrayBackUpZip.add(backUpZip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after mArrayBackUpZip exists and initView has found the ListView. Diaro archives
     * are added before the app's own, so they come first in the list.
     */
    private void initAdapter() {
        // Init Data for Adapter
        getDiaroBackUpZip();
        getDiaryBackUpZip();

        // Both callbacks store the archive's source and path first, because the later steps (the
        // activity result and the confirm dialog) read them from these fields rather than from the
        // zip.
        mAdapter = new BackupFileAdapter(getActivity(), mArrayBackUpZip, new BackupFileAdapter.ActionRestore() {
            @Override
            public void restore(BackUpZip zip) {
                mSourceSelected = zip.getSource();
                mPathFileSelected = zip.getPath();
                actionRestore();
            }

            @Override
            public void delete(BackUpZip zip) {
                mSourceSelected = zip.getSource();
                mPathFileSelected = zip.getPath();
                showDialogConfirm();
            }
        });
        mAdapter.notifyDataSetChanged();
        mListFileBackUp.setAdapter(mAdapter);
    }

    private void initView(View view) {
        mListFileBackUp = (ListView) view.findViewById(R.id.listBackUpFileZipFragmentBackUpRestore);
        mListFileBackUp.setEmptyView(view.findViewById(R.id.txtEmptyViewFragmentBackUp));
        mFloatBtnNewBackUp = (FloatingActionButton) view.findViewById(R.id.btnNewBackUp);
    }

    /**
     * The adapter holds this same list object, so clearing and refilling it in place and then
     * notifying is enough to redraw the rows.
     */
    final void refreshListBackUp() {
        mArrayBackUpZip.clear();
        getDiaroBackUpZip();
        getDiaryBackUpZip();
        mAdapter.notifyDataSetChanged();
    }

    private void setOnClick() {
        mFloatBtnNewBackUp.setOnClickListener(this);
    }

    final void showDialogConfirm() {
        android.app.AlertDialog.Builder adBuilder = new AlertDialog.Builder(
                getActivity());
        adBuilder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                actionDelete();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        android.app.AlertDialog dialog = adBuilder.create();
        dialog.show();
    }

    /**
     * Used after a file is picked by path, when its source is not yet known. Index 0 maps to
     * BETTER_DIARY and index 1 to DIARO, matching the order of the array. Picking either one
     * dismisses the dialog and moves straight on to choosing the diary.
     */
    private void showDialogSelectSource() {
        CharSequence[] array = {
                getActivity().getString(R.string.app_name),
                getActivity().getString(R.string.source_diaro) };
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(getActivity().getString(
                R.string.select_source_to_restore));
        builder.setSingleChoiceItems(array, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mSourceSelected = SOURCE.BETTER_DIARY;
                                break;
                            case 1:
                                mSourceSelected = SOURCE.DIARO;
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                        actionRestore();
                    }
                });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The backup only starts when Continue is pressed; onActivityResult has already installed the
     * callback before this dialog appears.
     */
    private void showDialogWarning(final Diary diary) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.backup_restore)
                .setMessage(R.string.warning_msg_backup)
                .setPositiveButton(R.string.action_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mBackUpHelper.doBackup(diary);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mPathFileSelected and mSourceSelected are restored after recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState
                    .containsKey("extra_save_in_bundle_path_file"))
                mPathFileSelected = savedInstanceState
                        .getString("extra_save_in_bundle_path_file");
            if (savedInstanceState
                    .containsKey("extra_save_in_bundle_source"))
                mSourceSelected = (SOURCE) savedInstanceState
                        .getSerializable("extra_save_in_bundle_source");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 145 carries the diary chosen for a restore, 146 the diary chosen for a new backup, and
        // 147 the file chosen in RestorePickerActivity.
        if (requestCode == 145) {
            // restore
            if (resultCode == Activity.RESULT_OK) {
                // The target diary is taken from Config's present diary, not from the returned
                // intent.
                long diaryPresent = Config.get(getActivity()).getDiaryPresent();
                // A callback is set before each operation so that BackupHelper reports to the
                // right handlers: a successful restore refreshes the host content, and a
                // successful backup rescans the list.
                mBackUpHelper.setCallback(new BackupHelper.Callback() {
                    @Override
                    public void preExcute() {
                        mProgressDialog = ProgressDialog.show(getActivity(),
                                getActivity().getString(R.string.restore),
                                getActivity().getString(R.string.please_wait), true);
                    }

                    @Override
                    public void successed() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        mCallBackUpdate.updateContent();
                    }

                    @Override
                    public void failed() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
                mBackUpHelper.doRestore(new RestoreItem(mSourceSelected, diaryPresent, mPathFileSelected));
            }
        } else if (requestCode == 146) {
            // backup
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                } else {
                    // If the extra is missing, the value is -1, which is passed unchanged to
                    // getDiaryById.
                    long id = data.getLongExtra("extra_result", -1);
                    Diary diary = DbHelper.getInstance(getActivity()).getDiaryById(id, true);

                    mBackUpHelper.setCallback(new BackupHelper.Callback() {

                        @Override
                        public void preExcute() {
                            mProgressDialog = ProgressDialog.show(getActivity(),
                                    getActivity().getString(R.string.backup),
                                    getActivity().getString(R.string.please_wait), true);
                        }

                        @Override
                        public void successed() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            refreshListBackUp();
                        }

                        @Override
                        public void failed() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                        }
                    });
                    showDialogWarning(diary);

                }
            }
        } else if (requestCode == 147) {
            // file chosen to restore
            if (resultCode == Activity.RESULT_OK) {
                // The picked path replaces any earlier selection; the source is chosen next in
                // showDialogSelectSource.
                mPathFileSelected = data
                        .getStringExtra("extra_restore_path_selected");
                showDialogSelectSource();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNewBackUp) {
            Intent intent = new Intent(getActivity(), DiaryManager.class);
            // The extra_action value 2 is sent to DiaryManager only with this backup request; the
            // restore request with code 145 sends no extra.
            intent.putExtra("extra_action", 2);
            startActivityForResult(intent, 146);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_backup_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Turns on onCreateOptionsMenu, which adds the choose-file item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_backup_restore,
                container, false);

        // The list and the helper are created before initAdapter, which scans into the list and
        // builds the adapter around it.
        mArrayBackUpZip = new ArrayList<BackUpZip>();
        mBackUpHelper = BackupHelper.get(getActivity());
        initView(view);
        setOnClick();
        initAdapter();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_choose_file) {
            Intent intent = new Intent(getActivity(),
                    RestorePickerActivity.class);
            startActivityForResult(intent, 147);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the paused screen, and setting it to
        // null makes later callbacks skip their dismiss.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onActivityCreated; the source is an enum stored as a
        // Serializable.
        outState.putString("extra_save_in_bundle_path_file",
                mPathFileSelected);
        outState.putSerializable("extra_save_in_bundle_source",
                mSourceSelected);
    }

    /**
     * Must be set before a restore succeeds, because successed calls updateContent on this
     * callback.
     */
    public void setCallBack(UpdateData callBack) {
        mCallBackUpdate = callBack;
    }

}
