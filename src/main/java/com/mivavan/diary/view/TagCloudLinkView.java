/*
 * Keeps every added tag and the subset that is selected, and shows each tag as a rounded label in
 * rows that wrap. drawTags first drops selected tags that are no longer listed, then rebuilds all
 * labels, colouring the selected ones. A tap on a label goes to toggle, which changes the
 * selection, redraws and then notifies the listener. add and removeAll change only the list, so
 * callers must call drawTags afterwards. onMeasure and onLayout share one wrapping rule, so labels
 * are placed in the rows the height was measured for.
 */
package com.mivavan.diary.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivavan.diary.core.model.Tags;

import java.util.ArrayList;

/**
 * Tags laid out in wrapping rows as labels; a tap toggles a tag's selection.
 */
public class TagCloudLinkView extends ViewGroup {
    private static final int COLOR_SELECTED = 0xFF3F51B5;
    private static final int COLOR_NORMAL = 0xFFE0E0E0;

    /**
     * Tags to show, in display order; drawTags makes one label per entry.
     */
    private final ArrayList<Tags> mTags = new ArrayList<Tags>();
    /**
     * Selected tags, found with contains, so the equality of Tags decides membership; after
     * drawTags it holds only tags in mTags, in mTags order.
     */
    private final ArrayList<Tags> mSelected = new ArrayList<Tags>();
    /**
     * 6dp in pixels, fixed at construction: the gap between labels and rows, and the unit for
     * label padding and corner radius (density 2 gives 12px).
     */
    private final int mSpacing;
    private OnTagCalBackListener mListener;
    /** Set by setClickable(false): taps on tags are ignored (no initializer, see setClickable). */
    private boolean mTagsLocked;

    /**
     * For a tap, onTagClick comes first; then, after the labels are redrawn, either onTagDeleted
     * or onTagSelected with the new selection count.
     */
    public interface OnTagCalBackListener {
        /** Any tap on a tag. */
        void onTagClick();

        /** The tag was deselected; count is the number still selected. */
        void onTagDeleted(Tags tag, int count);

        /** The tag was selected; total is the number now selected. */
        void onTagSelected(Tags tag, int total);
    }

    public TagCloudLinkView(Context context) {
        this(context, null);
    }

    public TagCloudLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = (int) (6 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnTagListener(OnTagCalBackListener listener) {
        mListener = listener;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // The labels have their own click listeners, so locking is checked in toggle rather than
        // relying on this group's clickable state.
        mTagsLocked = !clickable;
    }

    /**
     * Labels are not rebuilt here; call drawTags to show the new tag.
     */
    public void add(Tags tag) {
        mTags.add(tag);
    }

    /**
     * The selection and labels stay until drawTags, which then drops every selected tag that is no
     * longer listed.
     */
    public void removeAll() {
        mTags.clear();
    }

    /** Marks the tag as selected, without telling the listener. */
    public void selectTag(Tags tag) {
        if (!mSelected.contains(tag))
            mSelected.add(tag);
        // If the tag is not in mTags, this redraw removes it from the selection again.
        drawTags();
    }

    /**
     * The selected tags; withNoTag false leaves out the pseudo-tag "no tag" (negative id).
     */
    public ArrayList<Tags> getmTagsSelected(boolean withNoTag) {
        // A new list, so callers cannot change mSelected through it.
        ArrayList<Tags> list = new ArrayList<Tags>();
        for (Tags t : mSelected)
            if (withNoTag || t.getId() >= 0)
                list.add(t);
        return list;
    }

    /** Rebuilds the labels; selected tags that are no longer listed are dropped. */
    public void drawTags() {
        // The selection is rebuilt from mTags, which drops unlisted tags and puts the rest in
        // display order.
        ArrayList<Tags> kept = new ArrayList<Tags>();
        for (Tags t : mTags)
            if (mSelected.contains(t))
                kept.add(t);
        mSelected.clear();
        mSelected.addAll(kept);
        removeAllViews();
        int pad = mSpacing;
        for (final Tags tag : mTags) {
            TextView label = new TextView(getContext());
            label.setText(tag.getName());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setGravity(Gravity.CENTER);
            // Horizontal padding is twice the vertical padding; with 12px spacing that gives 24px
            // sides, 12px top and bottom, and a 36px corner radius.
            label.setPadding(pad * 2, pad, pad * 2, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(pad * 3);
            boolean selected = mSelected.contains(tag);
            bg.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            label.setBackgroundDrawable(bg);
            label.setTextColor(selected ? Color.WHITE : Color.BLACK);
            label.setSelected(selected);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(tag);
                }
            });
            addView(label);
        }
    }

    /**
     * A locked view returns before any listener call; the redraw runs before onTagDeleted or
     * onTagSelected, so the listener sees updated labels and counts (two selected, then one more
     * tapped, gives onTagSelected(tag, 3)).
     */
    private void toggle(Tags tag) {
        if (mTagsLocked)
            return;
        if (mListener != null)
            mListener.onTagClick();
        if (mSelected.remove(tag)) {
            drawTags();
            if (mListener != null)
                mListener.onTagDeleted(tag, mSelected.size());
        } else {
            mSelected.add(tag);
            drawTags();
            if (mListener != null)
                mListener.onTagSelected(tag, mSelected.size());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            maxWidth = Integer.MAX_VALUE;
        // Can be negative when padding exceeds the width; children are then measured against 0.
        int inner = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, inner), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // The x > 0 test puts the first label of a row in that row even when it is wider than
            // inner, so no row is ever empty.
            if (x > 0 && x + w > inner) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            // x holds a trailing gap, which widest takes off; with inner 200, spacing 12 and
            // widths 80, 80, 80, x goes 92, then 184 (widest 172), and the third label wraps to a
            // new row.
            x += w + mSpacing;
            widest = Math.max(widest, x - mSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        // Exact widths are used as given; otherwise the view shrinks to its widest row plus
        // padding, capped by the available width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? maxWidth
                : Math.min(maxWidth, widest + getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same wrap test as onMeasure on the width actually given, so rows match the measured
        // height when that width equals the measured one.
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > inner) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
