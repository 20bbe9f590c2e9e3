/*
 * Caches the views of one diary item card for a RecyclerView: the title, summary, mood, time,
 * photo, avatar and the layout containers. The holder is stored as the tag of its root view, so
 * code that has only the view can get it back. ThemeManager.applyTimelineCard styles the card once
 * all the fields are set.
 */
package com.mivavan.diary.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.view.CircleImageView;

public class ViewHolder extends RecyclerView.ViewHolder {
    public View mViewLayout, mView, mCardView;
    public TextView mSumView;
    public TextView mMoodView;
    public TextView mTitleView;
    public TextView mTimeView;
    public ImageView mPhotoView;
    /**
     * Stays null when the layout has no view with the decor id, since findViewById returns null in
     * that case.
     */
    public View mBottomDecor = null;
    public CircleImageView mImAvatar;

    public ViewHolder(View view) {
        super(view);
        mView = view;
        mTitleView = (TextView) view.findViewById(R.id.text_title);
        mSumView = (TextView) view.findViewById(R.id.text_summary);
        mMoodView = (TextView) view.findViewById(R.id.text_mood);
        mTimeView = (TextView) view.findViewById(R.id.text_time);
        mPhotoView = (ImageView) view.findViewById(R.id.img_photo);
        mImAvatar = (CircleImageView) view.findViewById(R.id.img_avatar);
        mCardView = view.findViewById(R.id.root_item);
        mViewLayout = view.findViewById(R.id.layout_background);
        mBottomDecor = view.findViewById(R.id.decor);

        mView.setTag(this);

        // This call comes last so that every field is already assigned when the theme reads the
        // holder.
        ThemeManager.get().applyTimelineCard(this);
    }
}
