/*
 * Base RecyclerView adapter that fills a timeline row from a DiaryItem. A row shows the title with
 * search matches highlighted, the poster image or a summary, a mood icon, the author avatar, the
 * creation time and the selected state. State shared between methods: setTextQuery stores a
 * normalized query that bind passes to highlight, and addListCheck toggles entries in the checked
 * list that bind reads for selection. Picasso loads are tagged with the adapter, so cancelPicasso
 * stops all of them at once. addIemAds and removeAds set or clear an ads row and rebind the whole
 * list.
 */
package com.mivavan.diary.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import com.mivavan.diary.R;
import com.mivavan.diary.core.cache.AccountManager;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Mood;
import com.mivavan.diary.core.util.Logging;
import com.mivavan.diary.service.MediaDownloader;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.FabricHelper;
import com.mivavan.diary.util.ImageLoader;
import com.mivavan.diary.util.SuperUtil;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * An Adapter helps multi views how to generate each view. TimelineView could be
 * List<NoteView> and focus on data items, ownerships. Each time we need a view
 * in list. View: how to looks like, subsidies Adapter: generate suitable View
 * for each item.
 */
public abstract class AbstractAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AccountManager mAccountmanager;
    /**
     * Checked items; membership is tested by id through exitOnListCheck.
     */
    private ArrayList<DiaryItem> mListCheck = new ArrayList<DiaryItem>();
    public final int mPhotoHeight;

    public final int mPhotoWidth;
    protected final Context mContext;

    protected final ArrayList<Mood> mMoods;
    private final ColorDrawable mPlaceHolder;
    private final int mMoodSize;
    protected final int layoutResId;

    protected final Object color_selected;
    protected Diary mDiary;
    protected boolean mShowAvatar;
    protected final ImageLoader avatarLoader;
    protected String textQuery;
    protected RecyclerView.ViewHolder adsView;
    /**
     * -1 means no ads row is set.
     */
    protected int postion_ads = -1;

    public AbstractAdapter(Context context, Diary diary) {
        super();

        mContext = context;
        mDiary = diary;
        mMoods = EditorHelper.getMoods(context);
        Resources res = context.getResources();
        mMoodSize = res.getDimensionPixelSize(R.dimen.timeline_emoj_size);
        color_selected = res.getColor(R.color.divider);

        mPhotoWidth = SuperUtil.getTimelineWidth(mContext, true);
        mPhotoHeight = res.getDimensionPixelSize(R.dimen.timeline_banner_height);
        mShowAvatar = mDiary.isShowDetailAuthor(mContext);
        mPlaceHolder = new ColorDrawable(Color.TRANSPARENT);
        avatarLoader = new ImageLoader(context,R.drawable.bg_tranparent);
        mAccountmanager = new AccountManager(mContext);

        // The layout is chosen once per adapter from the theme style, since layoutResId is final.
        if(ThemeManager.get().getStyle()==1){
            layoutResId = R.layout.item_timeline_bottom_decor_style_1;
        }
        else {
            layoutResId = R.layout.item_timeline;
        }
    }
    public void addIemAds(RecyclerView.ViewHolder adsView, int postion) {
       this.adsView=adsView;
       postion_ads=postion;
        notifyDataSetChanged();
    }


    /**
     * Toggles selection: when an entry with this id is already checked, remove(item) is called;
     * otherwise the item is appended.
     */
    public void addListCheck(DiaryItem item) {
        if (exitOnListCheck(item.getId())) {
            getListCheck().remove(item);
        } else
            getListCheck().add(item);

    }

    public void bind(final ViewHolder vh, DiaryItem item) {
        if (item == null)
            return;

        // The tag lets later callbacks get the item back from the clicked view.
        vh.mView.setTag(item); // For later callback.

        String title = item.getTitle();
        if (TextUtils.isEmpty(title))
            vh.mTitleView.setVisibility(View.GONE);
        else {
            vh.mTitleView.setVisibility(View.VISIBLE);
            vh.mTitleView.setText(highlight(mContext, textQuery, title));
        }

        // Without a poster, the summary is shown if the visible content is non-empty. With a
        // poster, the summary is always hidden.
        if (TextUtils.isEmpty(item.getPoster())) {
            vh.mPhotoView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(item.getContent_visible()))
                vh.mSumView.setVisibility(View.GONE);
            else {
                vh.mSumView.setVisibility(View.VISIBLE);
                // If HTML parsing throws, the raw content is shown and the error is reported.
                try {
                    vh.mSumView.setText(Html.fromHtml(item.getContent()));
                } catch (Throwable e) {
                    vh.mSumView.setText(item.getContent());
                    FabricHelper.report(this, "bind", e);
                }
            }
        } else {

            String path = EditorHelper.getTimelinePosterUrl(mContext, item.getId(),
                    item.getPoster());
            // A null path means no local poster is available, so the photo stays hidden for this
            // bind while a download is started.
            if (path == null) {
                vh.mPhotoView.setVisibility(View.GONE);
                MediaDownloader.download(mContext, item.getId(), item.getPoster(), "png");
            } else {
                vh.mPhotoView.setVisibility(View.VISIBLE);
                // Scales to the timeline width and banner height with center crop, and uses a
                // transparent placeholder for loading and errors. tag(this) is what cancelPicasso
                // cancels by.
                com.squareup.picasso.Picasso.with(mContext).load(path).resize(mPhotoWidth, mPhotoHeight).centerCrop().placeholder(mPlaceHolder).error(mPlaceHolder).tag(this).into(vh.mPhotoView);
            }

            vh.mSumView.setVisibility(View.GONE);
        }

        int moodId = item.getMoodId();
        // An out-of-range mood id makes the view INVISIBLE rather than GONE, so it keeps its space
        // in the row.
        if (moodId >= 0 && moodId < mMoods.size()) {
            vh.mMoodView.setVisibility(View.VISIBLE);
            Mood mood = mMoods.get(moodId);

            Drawable drawable = mContext.getResources().getDrawable(mood.mIconResId);
            if (drawable != null) {
                // setCompoundDrawables uses the drawable's bounds as set, so they are fixed to the
                // mood size first.
                drawable.setBounds(0, 0, mMoodSize, mMoodSize);
                vh.mMoodView.setCompoundDrawables(drawable, null, null, null);
            } else
                vh.mMoodView.setCompoundDrawables(null, null, null, null);
            vh.mMoodView.setText(mood.getFeeling(mContext));
            vh.mMoodView.setVisibility(View.VISIBLE);
        } else
            vh.mMoodView.setVisibility(View.INVISIBLE);

        if (mShowAvatar) {
            avatarLoader.displayImage(item.getCreateImagePathCache(
                    mAccountmanager.getAccountInfo(item.getCreateBy()), mDiary), vh.mImAvatar);
            vh.mImAvatar.setVisibility(View.VISIBLE);
        } else
            vh.mImAvatar.setVisibility(View.GONE);

        long now = System.currentTimeMillis();
        long time = item.getTimeCreated();
        long diff = now - time;

        CharSequence timeString;
        // Times less than a week old, and future times with a negative diff, get a relative span
        // such as "2 days ago". Older times get a date-time string at day resolution.
        if (diff < DateUtils.WEEK_IN_MILLIS)
            timeString = DateUtils.getRelativeTimeSpanString(time);
        else
            timeString = DateUtils.getRelativeDateTimeString(mContext, time,
                    DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

        vh.mTimeView.setText(timeString);
        vh.mViewLayout.setSelected(exitOnListCheck(item.getId()));
    }

    public void cancelPicasso() {
        com.squareup.picasso.Picasso.with(mContext).cancelTag(this);
        Logging.e("cancelPicasso()");
    }

    /**
     * Linear scan comparing ids, so its cost grows with the number of checked items.
     */
    public boolean exitOnListCheck(long id) {
        for (DiaryItem item : getListCheck()) {
            if (item.getId() == id)
                return true;
        }
        return false;
    }

    public ArrayList<DiaryItem> getListCheck() {
        return mListCheck;
    }

    public CharSequence highlight(Context context, String search, String originalText) {
        // ignore case and accents
        // the same thing should have been done for the search text
        if (TextUtils.isEmpty(search) || TextUtils.isEmpty(originalText))
            return originalText;
        // NFD splits accented letters into a base letter and combining marks; the regex strips the
        // marks and the text is lowercased. For example, "Café" becomes "cafe". The search text
        // must already be normalized the same way, which setTextQuery does.
        String normalizedText = Normalizer.normalize(originalText, Normalizer.Form.NFD).replaceAll(
                "\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        // Match offsets come from the normalized text but are applied to the original. They line
        // up only where normalization keeps the length.
        int start = normalizedText.indexOf(search);
        if (start < 0) {
            // not found, nothing to to
            return originalText;
        } else {
            // highlight each appearance in the original text
            // while searching in normalized text
            Spannable highlighted = new SpannableString(originalText);
            int end;
            while (start >= 0) {
                // Clamping keeps the span inside the original text when normalization changed the
                // length.
                start = Math.min(start, originalText.length());
                end = Math.min(start + search.length(), originalText.length());
                highlighted.setSpan(
                        new BackgroundColorSpan(context.getResources().getColor(R.color.divider)),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Searching resumes at end, so matches do not overlap: "aa" in "aaaa" highlights
                // 0–2 and 2–4.
                start = normalizedText.indexOf(search, end); // start next
                // search
            }
            return highlighted;
        }
    }

    public void removeAds() {
        adsView=null;
        postion_ads=-1;
      notifyDataSetChanged();
    }

    public void setTextQuery(String textQuery) {
        // Null clears the query, and highlight then returns titles unchanged.
        this.textQuery = textQuery == null ? null : Normalizer.normalize(textQuery, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }
}
