/*
 * Shows a single media item: either an image that can be rotated and saved to public storage, or a
 * video thumbnail with a play button that opens the file in another app. getInstance packs the
 * bitmap, mime type, file path and uid into the arguments. onCreateView finds the views, and init
 * picks the image or video path from the mime type's tag. Rotations add up in valueRolate and run
 * as a background task that rotates the original bitmap, stores the result in mBitmapEdited and
 * reports it through MediaCallBack. The angle and the edited bitmap survive recreation through the
 * saved instance state.
 */
package com.mivavan.diary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivavan.diary.R;
import com.mivavan.diary.core.cache.CacheManager;
import com.mivavan.diary.core.model.DiaryMedia;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.FontFactory;
import com.mivavan.diary.view.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

public class MediaItemFragment extends Fragment {

    /**
     * True only between onResume and onPause; the play button ignores taps outside that window.
     */
    boolean isResume = false;

    String mimeType;
    TouchImageView imgPhoto;
    ImageView imgPlayVideoCover;

    /**
     * Total rotation in degrees relative to the original bitmap, changed in 90-degree steps, so it
     * can be negative or go beyond 360.
     */
    private int valueRolate;
    /**
     * Rotated copy of bm, or null when nothing is rotated or after setBitmapEditNull; this is the
     * bitmap written to the saved instance state.
     */
    private Bitmap mBitmapEdited;
    private ProgressBar mProgressBar;

    /**
     * Set only by getInstance and kept outside the arguments bundle, so it is not restored along
     * with them; the image click checks it for null.
     */
    MediaCallBack mMediaCallBack;

    /**
     * Original bitmap from the arguments; every rotation starts from it, never from an earlier
     * result.
     */
    private Bitmap bm;

    /**
     * Builds the fragment; the bitmap travels as a Parcelable in the arguments, while the callback
     * is assigned directly.
     */
    public static MediaItemFragment getInstance(Bitmap bitmap, String type,
            String url, String uid, MediaCallBack mediaCallBack) {
        MediaItemFragment f = new MediaItemFragment();

        Bundle b = new Bundle();
        b.putParcelable("_EXTRA_BITMAP_ITEM_FRAGMENT", bitmap);
        b.putString("_EXTRA_TYPE_ITEM_FRAGMENT", type);
        b.putString("_EXTRA_URL_ITEM_FRAGMENT", url);
        b.putString("_EXTRA_UID_ITEM_FRAGMENT", uid);

        f.setArguments(b);
        f.mMediaCallBack = mediaCallBack;
        return f;
    }

    /**
     * Must run after onCreateView has found the views. The mime tag picks the branch; any other
     * tag leaves both views untouched apart from the click handler.
     */
    private void init(Bundle savedInstanceState) {
        bm = getArguments().getParcelable("_EXTRA_BITMAP_ITEM_FRAGMENT");
        mimeType = getArguments().getString("_EXTRA_TYPE_ITEM_FRAGMENT");

        imgPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mMediaCallBack != null)
                    mMediaCallBack.showAndHideView();
            }
        });

        if (EditorHelper.getTag(mimeType).equals("img")) {
            imgPlayVideoCover.setVisibility(View.GONE);
            // A saved state restores the edited image only when both the angle and the bitmap are
            // present; the -1 default marks a missing angle. For example, a saved -90 with its
            // bitmap restores that rotation, while a saved angle with a null bitmap keeps 0 and
            // shows the original.
            if (savedInstanceState != null) {
                int value = savedInstanceState.getInt("_STATE_ROATE_VALUE", -1);
                if (value != -1) {
                    Bitmap btEdited = savedInstanceState.getParcelable("_STATE_BITMAP_EDITED");
                    if (btEdited != null) {
                        valueRolate = value;
                        mBitmapEdited = btEdited;
                    }
                }
            }
            if (mBitmapEdited == null) {
                imgPhoto.setImageBitmap(bm);
            } else {
                imgPhoto.setImageBitmap(mBitmapEdited);
            }
        } else if (EditorHelper.getTag(mimeType).equals("video")) {
            // Video thumbnails are fitted to the view; with no thumbnail, the placeholder is
            // centred unscaled instead.
            imgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgPlayVideoCover.setVisibility(View.VISIBLE);
            Drawable drawable;
            if (bm == null) {
                imgPhoto.setScaleType(ImageView.ScaleType.CENTER);
                drawable = getActivity().getResources().getDrawable(R.drawable.video_default);
            } else {
                drawable = new BitmapDrawable(getResources(), bm);
            }

            Drawable drawableCover = getActivity().getResources().getDrawable(R.drawable.btn_playvideo_cover);

            imgPhoto.setImageDrawable(drawable);

            imgPlayVideoCover.setImageDrawable(drawableCover);
            imgPlayVideoCover.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only while resumed, and only with a non-empty path, the file is opened with
                    // ACTION_VIEW using its file URI and the stored mime type, so another app
                    // plays it.
                    if (isResume) {
                        String url = getArguments().getString("_EXTRA_URL_ITEM_FRAGMENT", "");
                        if (!TextUtils.isEmpty(url)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(url)), mimeType);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    private void rolateLeft() {
        // Each step shifts the total angle and rotates the original bm by that total, so two left
        // turns apply -180 once rather than rotating an already rotated copy.
        valueRolate -= 90;
        new MyRolateAsynTask(bm, valueRolate).execute();
    }

    private void rolateRight() {
        valueRolate += 90;
        new MyRolateAsynTask(bm, valueRolate).execute();
    }

    private void showProgressBarRolate(boolean isShow) {
        if (isShow) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an underscore followed by fourteen digits: year, month, day, the hour in 12-hour
     * form, minutes and seconds; it is used as the suffix of saved file names.
     */
    public String generateCurrentTimeName() {
        java.text.SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMddhhmmss");
        java.util.Date date = new java.util.Date();
        return "_" + sdf.format(date);
    }

    public int getRolateValue() {
        return valueRolate;
    }

    public String getType() {
        return mimeType;
    }

    /**
     * Read from the arguments on every call, so it is null if the factory was given none.
     */
    public String getUid() {
        return getArguments().getString("_EXTRA_UID_ITEM_FRAGMENT");
    }

    @Override
    public void onAttach(Activity activity) {
        // Fonts are attached both here and in onInflate, so this runs whether the fragment is
        // added in code or declared in a layout.
        FontFactory.attach(activity);
        super.onAttach(activity);
        if (activity instanceof MediaCallBack)
            mMediaCallBack = (MediaCallBack) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_viewer, null);
        imgPhoto = (TouchImageView) v.findViewById(R.id.img_fragment_media_viewer);
        imgPlayVideoCover = (ImageView) v.findViewById(R.id.img_play_video_cover_media_viewer);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBarRolate);
        // Reset before init, so a restored angle, if any, replaces it and a fresh view starts
        // unrotated.
        valueRolate = 0;
        init(savedInstanceState);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        FontFactory.attach(activity);
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onPause() {
        isResume = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isResume = true;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edited bitmap is stored even when it is null; init then skips restoring the angle as
        // well.
        outState.putInt("_STATE_ROATE_VALUE", valueRolate);
        outState.putParcelable("_STATE_BITMAP_EDITED", mBitmapEdited);
    }

    public void rolate(int value) {
        Log.e("Rolate Value", "" + valueRolate);
        // 1 rotates left, 2 rotates right
        switch (value) {
            case 1:
                rolateLeft();
                break;
            case 2:
                rolateRight();
                break;
            default:
                break;
        }
    }

    public void saveBitmapToSdCard() {
        // The copy runs off the main thread, and the outcome is reported by a toast.
        new MySaveBitMapSDCard(getActivity(), getUid(), mimeType).execute();
    }

    /**
     * Rotates on a background thread, then updates the view and the callback on the main thread;
     * the progress bar is visible from onPreExecute until onPostExecute.
     */
    private class MyRolateAsynTask extends AsyncTask<Void, Void, Bitmap> {
        private Bitmap mBitmap;
        private int mValueRolate;

        public MyRolateAsynTask(Bitmap bitmap, int value) {
            mBitmap = bitmap;
            mValueRolate = value;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                Matrix max = new Matrix();
                max.postRotate(mValueRolate);
                // Rotation uses the fragment's bm field with filtering enabled. Failures,
                // including running out of memory, are caught and give null; onPostExecute then
                // clears mBitmapEdited and the angle.
                bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), max, true);
                mBitmapEdited = bitmap;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showProgressBarRolate(false);
            // On failure, the bitmap given to the task is shown again and the angle and edited
            // bitmap are reset to match it. On success, the new bitmap
            // is shown and sent to the callback together with the uid, the current angle and the
            // type.
            if (result == null) {
                imgPhoto.setImageBitmap(mBitmap);
                valueRolate = 0;
                mBitmapEdited = null;
            } else {
                imgPhoto.setImageBitmap(result);
                MySettingRolate setting = new MySettingRolate(getUid(), result, getRolateValue(), getType());
                if (mMediaCallBack != null)
                    mMediaCallBack.transferSetting(setting);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            showProgressBarRolate(true);
            super.onPreExecute();
        }

    }

    /**
     * Copies the cached bytes of an image, unchanged, into a BetterDiary folder under the public
     * Pictures directory, named with the uid plus a timestamp and a .png extension.
     */
    private class MySaveBitMapSDCard extends AsyncTask<Void, Void, Boolean> {
        private Context _context;
        private String _uid;
        private String _path;
        private String _mimeType;

        public MySaveBitMapSDCard(Context context, String uid, String mimetype) {
            _context = context;
            _uid = uid;
            _mimeType = mimetype;
            _path = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any unmet condition falls through to false: storage not writable, an empty or
                // non-image mime type, or an empty uid. Any exception also gives false after it is
                // printed.
                if (BitmapUtil.isExternalStorageWritable()) {
                    if (!TextUtils.isEmpty(_mimeType)) {
                        if (EditorHelper.getTag(_mimeType).equals("img")) {
                            if (!TextUtils.isEmpty(_uid)) {
                                InputStream inputBitmap = CacheManager.getInstance().getInputStream(_uid, DiaryMedia.getCacheExt(_mimeType));
                                OutputStream fOut = null;
                                File outputFile;
                                try {
                                File fileDir = new File(
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                                + "/BetterDiary");
                                if (!fileDir.exists()) {
                                    fileDir.mkdirs();
                                }
                                outputFile = new File(fileDir, _uid + generateCurrentTimeName() + ".png");
                                fOut = new FileOutputStream(outputFile);
                                // Copies in 2048-byte chunks until read returns no more bytes;
                                // _path is set only after both streams are closed, and the success
                                // message uses it.
                                byte buffer[] = new byte[2048];
                                int len;
                                while ((len = inputBitmap.read(buffer)) > 0) {
                                    fOut.write(buffer, 0, len);
                                }
                                } finally {
                                    try {
                                        if (fOut != null) fOut.close();
                                    } finally {
                                        if (inputBitmap != null) inputBitmap.close();
                                    }
                                }
                                _path = outputFile.getPath();
                                return true;
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == true) {
                Toast.makeText(_context, _context.getString(R.string.save_sdcard_success, _path), Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(_context, R.string.save_sdcard_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Carries one rotation result to MediaCallBack.transferSetting.
     */
    public class MySettingRolate {
        public String _uid;
        public Bitmap _bitmapEdited;
        public int _valueRolate;
        public String _type;

        public MySettingRolate(String uid, Bitmap bitmapEdit, int value, String type) {
            _uid = uid;
            _bitmapEdited = bitmapEdit;
            _valueRolate = value;
            _type = type;
        }
    }

    /**
     * Implemented by the host: showAndHideView is called on image taps, and transferSetting after
     * each successful rotation.
     */
    public interface MediaCallBack {
        void showAndHideView();

        void transferSetting(MySettingRolate setting);
    }

    /**
     * After this, the saved state holds no edited bitmap, so a recreated view shows the original
     * and the angle starts again at 0.
     */
    public void setBitmapEditNull() {
        mBitmapEdited = null;
    }
}
