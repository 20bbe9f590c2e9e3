/*
 * Adapter that renders DiaryItem rows from the item_timeline layout, keeping one ViewHolder per
 * recycled row as the view tag. Poster bitmaps live in the shared DiaryApplication.mMemoryCache,
 * keyed by poster path. A row whose poster is not yet cached starts BitmapWorkerTask and shows its
 * summary text meanwhile; once the bitmap is cached, the task refreshes the whole list, so the
 * next bind shows the image. A separate checked list tracks selected items by id, and selected
 * rows get a highlight background.
 */
package com.mivavan.diary.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.DiaryApplication;
import com.mivavan.diary.R;
import com.mivavan.diary.model.Diary;
import com.mivavan.diary.model.DiaryItem;
import com.mivavan.diary.model.Mood;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.util.AsyncTaskCompat;

import java.util.ArrayList;

public class DiaryItemAdapter extends ArrayAdapter<DiaryItem> {


    private LayoutInflater mLayoutInflater;
    private ArrayList<Mood> mMoods;
    public ImageLoader imageLoader;

    /**
     * Selected items; exitOnListCheck tests membership by id rather than by object identity.
     */
    private ArrayList<DiaryItem> mListCheck = new ArrayList<DiaryItem>();
    private int color_selected;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private ViewHolder holder;
    /**
     * Passed to DiaryItem.isShowDetailAuthor to decide whether rows show an author avatar; null
     * until setDiary is called.
     */
    private Diary diary;

    /**
     * Loads one item's poster on a background thread and caches it in memory.
     */
    class BitmapWorkerTask extends AsyncTaskCompat<DiaryItem, Void, Void> {

        @Override
        protected Void doInBackground(DiaryItem... diaryItem) {
            Bitmap b = null;
            DiaryItem diary = diaryItem[0];
            String key = diary.getPoster();
            if (!TextUtils.isEmpty(key)) {
                // Skips the load if the key is already cached, since repeated binds of one row can
                // each start a task before the first finishes.
                if (getBitmapFromMemCache(key) == null) {
                    b = EditorHelper.loadPosterToBitmap(getContext(), diary.getId(), diary.getPoster());
                    if (b != null) {
                        addBitmapToMemoryCache(diary.getPoster(), b);
                        // Only a successful load publishes progress, which runs
                        // notifyDataSetChanged on the UI thread; after a failed load, the next
                        // bind finds the cache empty and starts another task.
                        publishProgress();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            notifyDataSetChanged();
        }

    }

    public DiaryItemAdapter(Context context, ArrayList<DiaryItem> entries) {
        super(context, 0, entries);
        mLayoutInflater = LayoutInflater.from(context);
        mMoods = EditorHelper.getMoods(context);
        color_selected = context.getResources().getColor(R.color.divider);
        imageLoader = new ImageLoader(getContext(), R.drawable.bg_tranparent);
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a key wins; later puts with the same key are ignored.
        if (getBitmapFromMemCache(key) == null) {
            DiaryApplication.mMemoryCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return DiaryApplication.mMemoryCache.get(key);

    }

    public void addListCheck(DiaryItem mDiary) {
        // Toggles selection. The check matches by id, but removal goes through ArrayList.remove,
        // which matches entries by equals.
        if(exitOnListCheck(mDiary.getId())){
            getListCheck().remove(mDiary);
        }else{
            getListCheck().add(mDiary);
        }
    }

    /**
     * Linear scan over the checked items, run for every bound row.
     */
    public boolean exitOnListCheck(long id){
        for(DiaryItem diaryItem:getListCheck()){
            if(diaryItem.getId()==id){
                return true;
            }
        }
        return false;
    }

    public ArrayList<DiaryItem> getListCheck() {
        return mListCheck;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates with a null parent, so the root layout params from item_timeline are not
        // applied; recycled rows reuse the holder stored as the view tag by the ViewHolder
        // constructor.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_timeline, null);
            holder = new ViewHolder(view);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        DiaryItem diary = getItem(position);
        holder.bind(diary);
        return holder.mView;
    }

    public void setDiary(Diary diary) {
        this.diary = diary;
    }

    public class ViewHolder {
        View mView, mViewLayout, root_item;
        TextView mTitleView, mSumView, mTimeView, mMoodView;
        ImageView mPhotoView, mMoodIconView;
        private ImageView mImAvatar;

        public ViewHolder(View view) {
            mView = view;
            mTitleView = (TextView) view
                    .findViewById(R.id.text_title);
            mSumView = (TextView) view
                    .findViewById(R.id.text_summary);
            mMoodView = (TextView) view
                    .findViewById(R.id.text_mood);
            mTimeView = (TextView) view
                    .findViewById(R.id.text_time);
            mPhotoView = (ImageView) view
                    .findViewById(R.id.img_photo);
            mMoodIconView = (ImageView) view
                    .findViewById(R.id.img_mood);
            mImAvatar = (ImageView) view
                    .findViewById(R.id.img_avatar);
            root_item = view.findViewById(R.id.root_item);
            mViewLayout = view.findViewById(R.id.layout_background);
            view.setTag(this);

        }

        /**
         * Each branch sets visibility explicitly because a recycled row still carries the previous
         * item's state.
         */
        public void bind(DiaryItem diary) {
            if (TextUtils.isEmpty(diary.getTitle())) {
                mTitleView.setVisibility(View.GONE);
            } else {
                mTitleView.setVisibility(View.VISIBLE);
                mTitleView.setText(diary.getTitle());
            }
            // Without a poster, the summary shows if there is any text and is hidden otherwise.
            if (TextUtils.isEmpty(diary.getPoster())) {
                mPhotoView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(diary.getContent_visible())) {
                    mSumView.setVisibility(View.GONE);
                } else {
                    mSumView.setVisibility(View.VISIBLE);
                    mSumView.setText(diary.getContent_visible());
                }
            } else {
                // Poster not yet cached: start a load and show text for now; the list refresh
                // after the load rebinds this row into image mode, where the summary is hidden.
                if (getBitmapFromMemCache(diary.getPoster()) == null) {
                    new BitmapWorkerTask().executeParalel(diary);
                    mPhotoView.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(diary.getContent_visible())) {
                        mSumView.setVisibility(View.GONE);
                    } else {
                        mSumView.setVisibility(View.VISIBLE);
                        mSumView.setText(diary.getContent_visible());
                    }
                } else {
                    mSumView.setVisibility(View.GONE);
                    mPhotoView.setImageBitmap(DiaryItemAdapter
                            .getBitmapFromMemCache(diary.getPoster()));
                    mPhotoView.setVisibility(View.VISIBLE);
                }
            }

            int moodId = diary.getMoodId();
            // moodId indexes mMoods directly, so a negative or out-of-range id such as -1 hides
            // both the mood text and the mood icon.
            if (moodId >= 0 && moodId < mMoods.size()) {
                mMoodView.setVisibility(View.VISIBLE);
                Mood mood = mMoods.get(moodId);
                mMoodIconView.setImageResource(mood.mIconResId);
                mMoodView.setText(mood.getFeeling(getContext()));
                mMoodView.setVisibility(View.VISIBLE);
                mMoodIconView.setVisibility(View.VISIBLE);

            } else {
                mMoodView.setVisibility(View.GONE);
                mMoodIconView.setVisibility(View.GONE);
            }
            if (diary.isShowDetailAuthor(getContext(), DiaryItemAdapter.this.diary)) {
                mImAvatar.setVisibility(View.VISIBLE);
                imageLoader.displayImage(diary.getCreateImagePathCache(), holder.mImAvatar);
            } else {
                mImAvatar.setVisibility(View.GONE);
            }
            long time = System.currentTimeMillis();
            long created = diary.getTimeCreated();

            CharSequence t;
            // Items under a week old get a relative span, for example "3 hours ago" for one
            // created three hours earlier. Older items use getRelativeDateTimeString with day
            // resolution and a one-week transition.
            if (time - created < DateUtils.WEEK_IN_MILLIS) {
                t = DateUtils.getRelativeTimeSpanString(created);
            } else {
                t = DateUtils.getRelativeDateTimeString(getContext(), created, DateUtils.DAY_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            }
            mTimeView.setText(t);
            // Selected rows get the divider color; all others reset to bg_timeline so that a
            // recycled row does not keep a previous highlight.
            if (exitOnListCheck(diary.getId()))
                mViewLayout.setBackgroundColor(color_selected);
            else
                mViewLayout.setBackgroundResource(R.drawable.bg_timeline);

        }
    }

}
