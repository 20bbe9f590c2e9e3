/*
 * Shows a horizontal strip of the most recent gallery photos inside the keyboard and sends the
 * tapped photo's Uri to the keyboard callback. initData and updateData start one background load
 * at a time, guarded by mIsLoading. The worker thread queries the media store only while mPhotos
 * is null. The UI-thread completion then builds PhotoKeyboardAdapter, wires its click listener and
 * swaps the loader for the list. Subclasses choose how many photos to fetch and how load errors
 * are handled, while pickMorePhoto and onActivityResult let the user choose another image from the
 * system picker and send it as a file Uri.
 */
package com.mivavan.keyboard.keyboards.SampleKeyboards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import com.squareup.picasso.Picasso;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivavan.keyboard.KeyboardException;
import com.mivavan.keyboard.Model.Photo;
import com.mivavan.keyboard.R;
import com.mivavan.keyboard.Util.GalleryUtil;
import com.mivavan.keyboard.Util.Logging;
import com.mivavan.keyboard.keyboards.BaseKeyboard;

import java.io.File;
import java.util.List;

abstract public class SamplePhotoKeyboard extends BaseKeyboard {
    /**
     * Filled by the first successful load; later loads reuse this list rather than query again,
     * because the background step skips the query while it is non-null.
     */
    protected List<Photo> mPhotos;

    protected ProgressBar mLoader;
    protected RecyclerView mImageList;
    protected PhotoKeyboardAdapter mAdapter;
    /**
     * Set true in onPreExecute and false in onPostExecute, both on the UI thread, so a second
     * initData or updateData made between those points starts no new task.
     */
    protected boolean mIsLoading;

    public SamplePhotoKeyboard(Context context) {
        super(context);
    }

    /**
     * Upper bound passed to GalleryUtil.getLatestPhotos; it is read on the background thread
     * during a load.
     */
    public abstract int getNumberOfImageToLoad();
    /**
     * Called from doInBackground, so it runs on the worker thread and must not touch views
     * directly; afterwards mPhotos stays null and the loader stays visible.
     */
    public abstract void handleLoadImageError(KeyboardException e);

    @Override
    protected void setName() {
        mName = "PhotoKeyboard";
    }

    //region UI

    @Override
    public void inflatLayout() {
        mLayoutInflater.inflate(R.layout.keyboard_photo, this);
        mLoader = (ProgressBar) findViewById(R.id.loader);
        mImageList = (RecyclerView) findViewById(R.id.image_list);

        mImageList.setHasFixedSize(true);
        // Items scroll sideways in a single row; setHasFixedSize tells the RecyclerView that
        // adapter changes do not resize the list view itself.
        mImageList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * hideLoader and showLoader switch the two views together, so only one of the progress bar and
     * the photo list is visible at a time.
     */
    public void hideLoader(){
        mLoader.setVisibility(View.GONE);
        mImageList.setVisibility(View.VISIBLE);
    }

    public void showLoader(){
        mLoader.setVisibility(View.VISIBLE);
        mImageList.setVisibility(View.GONE);
    }

    //endregion

    //region Async Task

    @Override
    public void initData() {
        if(!mIsLoading) {
            Logging.e("Photo keyboard init data");
            loadImageAsync();
        }
    }

    @Override
    public void updateData() {
        if(!mIsLoading) {
            loadImageAsync();
        }
    }

    private void loadImageAsync() {
        AsyncTask<Void, Void, Void> loadPhotoAsync = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoader();
                mIsLoading = true;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // After a failed query mPhotos is still null, so the next updateData retries;
                // after a success the query is never repeated.
                if (mPhotos == null) {
                    try {
                        mPhotos = GalleryUtil.getLatestPhotos(mActivity.getContentResolver(), getNumberOfImageToLoad());

                    } catch (KeyboardException e) {
                        handleLoadImageError(e);
                    }

                    if (mPhotos != null) {
                        Logging.e("Photo keyboard loaded: %s items", mPhotos.size());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                mIsLoading = false;

                // When loading failed, no adapter is set and the loader stays shown; mIsInited is
                // set either way.
                if (mPhotos != null) {
                    // A new adapter is built on every completed load, even from the same list, so
                    // any earlier adapter and its click listener are replaced.
                    mAdapter = new PhotoKeyboardAdapter(getContext(), mPhotos);
                    mAdapter.setOnItemClick(new PhotoKeyboardAdapter.OnItemClick() {
                        @Override
                        public void onClick(View view, int position) {

                            if (mKeyboardCallback != null) {
                                // A tap runs PhotoViewHolder.onClick, then this listener, which
                                // hands the Uri of the photo at the tapped position to the
                                // keyboard callback.
                                mKeyboardCallback.onSendValue(mAdapter.getItem(position).getUri());
                            }
                        }
                    });
                    mImageList.setAdapter(mAdapter);
                    hideLoader();
                }

                mIsInited = true;
            }
        };

        loadPhotoAsync.execute();
    }

    //endregion

    //region Data

    @Override
    public <T> void sendData(T content) {
        super.sendData(content);
    }

    //endregion

    //region Activitty Event

    public void pickMorePhoto() {
        // Opens the system image picker on external storage; request code 100 is the value
        // onActivityResult matches to recognise this result.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case 100:
                    Uri selectedImage = data.getData();
                    if(selectedImage != null) {
                        // Only the DATA column, the file-system path, is requested, so the single
                        // column in the result is at index 0.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = 0;
                                String picturePath = cursor.getString(columnIndex);
                                if (picturePath != null) {
                                    // Only a path that exists on disk is sent, as a file Uri built
                                    // from it; a null path, missing file or empty cursor sends
                                    // nothing.
                                    File file = new File(picturePath);
                                    if (file.exists()) {
                                        sendData(Uri.fromFile(file));
                                    }
                                }
                            }
                            cursor.close();
                        }
                    }
                    break;
            }
        }
    }

    //endregion

    // region Adapter

    public static class PhotoKeyboardAdapter extends RecyclerView.Adapter<PhotoKeyboardAdapter.PhotoViewHolder> {
        /**
         * Holds the list passed in by reference; the keyboard passes its mPhotos.
         */
        private List<Photo> mData;
        private Context mContext;
        private OnItemClick onItemClick;

        public PhotoKeyboardAdapter(Context context, List<Photo> data) {
            mData = data;
            mContext = context;
        }

        public interface OnItemClick {
            void onClick(View view, int pos);
        }

        public void setOnItemClick(OnItemClick onItemClick) {
            this.onItemClick = onItemClick;
        }

        public Photo getItem(int pos) {
            // Returns null when no list was given; otherwise an out-of-range position throws from
            // List.get.
            return mData == null ? null : mData.get(pos);
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }


        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            Photo photo = mData.get(position);

            // A recycled holder may still have a load pending for an earlier position; cancelling
            // it keeps that image from landing in this row.
            Picasso.with(mContext).cancelRequest(holder.image);

            // Only the path part of the Uri is used, so the photo must be a local file; when the
            // file no longer exists, no image is requested.
            File file = new File(photo.getUri().getPath());
            if (file.exists()) {
                Picasso.with(mContext).load(file).fit().centerCrop().into(holder.image);
            }
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_keyboard_photo, parent, false);

            return new PhotoViewHolder(itemView);
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView image;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);

                // The whole row is clickable; the holder forwards each click with its current
                // adapter position to the listener set on the adapter.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    onItemClick.onClick(v, getPosition());
                }
            }
        }
    }

//endregion
}
