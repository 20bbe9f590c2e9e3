/*
 * Builds the complete views for one 4x3 widget instance from its stored row, the diary that row
 * names and the current theme, then hands them to AppWidgetManager. The row's position selects one
 * diary item. When it is in range, the item's poster, creator, edit date, title and summary are
 * shown with back and next arrows; otherwise a no-item message takes their place. Text colours
 * follow a white-on-image scheme when a poster bitmap was obtained and a plain scheme otherwise. A
 * missing or empty row yields null, and onPostExecute then leaves the widget as it was.
 */
package com.mivavan.diary.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.diary.R;
import com.mivavan.diary.activity.PickDiaryActivity;
import com.mivavan.diary.core.database.DbHelper;
import com.mivavan.diary.core.model.Diary;
import com.mivavan.diary.core.model.DiaryItem;
import com.mivavan.diary.core.model.Widget44Infor;
import com.mivavan.diary.editor.EditorActivity;
import com.mivavan.diary.service.WidgetReceiver;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.util.BitmapUtil;
import com.mivavan.diary.util.EditorHelper;
import com.mivavan.diary.util.PhotoLoader.ImageCache;
import com.mivavan.util.AsyncTaskCompat;

import java.util.ArrayList;
import java.util.Random;

public class UpdateWidget4x3Type1 extends AsyncTaskCompat<Void, Void, RemoteViews> {
    private Context mContext;
    /**
     * AppWidgetManager id of the instance being rendered; also the key for its row and an extra on
     * the next and back intents.
     */
    private int mId;
    /**
     * DbHelper singleton, taken once here and used for the row and diary lookups.
     */
    private DbHelper mDbHelper;

    public UpdateWidget4x3Type1(Context context, int id) {
        mContext = context;
        mId = id;
        mDbHelper = DbHelper.getInstance(mContext);
    }

    @Override
    protected RemoteViews doInBackground(Void... v) {
        // The RemoteViews is built fresh, so every visibility, colour and click target that
        // matters is set below rather than carried over from a previous render.
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_diary_4x3);
        ThemeManager.init(mContext);
        int themeColor = ThemeManager.get().getCurrentThemeColor();
        Drawable actionBarBg = ThemeManager.get().getActionBarBg();
        Drawable mainBg = ThemeManager.get().getMainBg();
        // The main-theme drawable, when present, is shown as a bitmap in the content image;
        // without one that view is hidden.
        if (mainBg == null) {
            remoteViews.setViewVisibility(R.id.imgContentWidget44, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.imgContentWidget44, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.imgContentWidget44,
                    BitmapUtil.drawableToBitmap(mainBg));
        }

        // These checks run after the background work above, whose result is dropped when the row
        // is missing or empty.
        Widget44Infor widget44Infor = mDbHelper.getWidgetInforById(mId);
        if (widget44Infor == null) {
            return null;
        }

        if (widget44Infor.isEmpty()) {
            return null;
        }

        // The diary is dereferenced without a check below, so the row's diary id must resolve to a
        // Diary; the true flag is the same one DiaryWidget4x3 passes before reading an item list.
        Diary diary = mDbHelper.getDiaryById(widget44Infor._diary_id,
                true);
        int currentItemPosition = widget44Infor._current_diary_item;
        // Same header rule as the 2x1 widget: solid theme colour without an action-bar drawable,
        // or a transparent background over the drawable's bitmap with one.
        if (actionBarBg == null) {
            remoteViews.setInt(R.id.linearHeaderWidget44, "setBackgroundColor",
                    themeColor);
            remoteViews.setViewVisibility(R.id.imgHeaderWidget44, View.GONE);

        } else {
            remoteViews.setViewVisibility(R.id.imgHeaderWidget44, View.VISIBLE);
            remoteViews.setInt(R.id.linearHeaderWidget44, "setBackgroundColor",
                    mContext.getResources().getColor(android.R.color.transparent));
            remoteViews.setImageViewBitmap(R.id.imgHeaderWidget44,
                    BitmapUtil.drawableToBitmap(actionBarBg));
        }

        // set txt name diary
        String strName = mContext.getString(R.string.unknown);
        remoteViews.setTextViewText(R.id.txtNameDiaryWidget44,
                !TextUtils.isEmpty(diary.getTitle()) ? diary.getTitle()
                        : strName);

        // Defaults for the item case: image frame hidden until a poster is set, arrows shown,
        // no-item message hidden. The no-item branch overrides the last three.
        remoteViews.setViewVisibility(R.id.frameImgWidget44, View.GONE);
        remoteViews.setViewVisibility(R.id.imgBackWidget44, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.imgNextWidget44, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.txtDiaryHasNoItemWidget43,
                View.GONE);

        // true when there is no item to show at the current position
        boolean canshow22 = true;
        ArrayList<DiaryItem> arrayListDiaryitems = diary.getArrayListDiaryItem();
        // canshow22 turns false only when the list is non-null and non-empty and 0 <= position <
        // size. Example: with three items, a stored position of 3 leaves it true, so the no-item
        // message shows and the list is never read past its end.
        if (!(arrayListDiaryitems == null
                || arrayListDiaryitems.size() == 0
                || currentItemPosition < 0
                || currentItemPosition >= arrayListDiaryitems.size()))
            canshow22 = false;

        // Stays null when there is no item, no poster, a failed load or a null load result; null
        // selects the plain scheme below.
        Bitmap bitmap = null;
        if (!canshow22) {
            DiaryItem diaryitem = arrayListDiaryitems
                    .get(currentItemPosition);
            try {
                ImageCache imageCache = ImageCache.getInstance();
                // The poster string is the memory-cache key. On a miss, EditorHelper loads the
                // poster from the item id and poster string, and only a non-null result is cached,
                // so a failed load is tried again on the next render.
                if (!TextUtils.isEmpty(diaryitem.getPoster())) {
                    bitmap = imageCache.getBitmapFromMemCache(diaryitem
                            .getPoster());
                    if (bitmap == null) {
                        bitmap = EditorHelper.loadPosterToBitmap(mContext,
                                diaryitem.getId(), diaryitem.getPoster());
                        if (bitmap != null)
                            imageCache.addBitmapToCache(diaryitem.getPoster(),
                                    bitmap);
                    }

                }
            } catch (Exception e) {
                // Any exception from the cache or the loader is treated as having no poster, so
                // the item falls back to text instead of the render failing.
                e.printStackTrace();
                bitmap = null;
            }
        } else {
            canshow22 = true;
        }

        if (canshow22) {
            // With no item both arrows are hidden, and no next, back or content intents are
            // attached.
            remoteViews.setViewVisibility(R.id.imgBackWidget44, View.GONE);
            remoteViews.setViewVisibility(R.id.imgNextWidget44, View.GONE);
            remoteViews.setViewVisibility(R.id.txtDiaryHasNoItemWidget43,
                    View.VISIBLE);
        } else {

            DiaryItem diaryItem = arrayListDiaryitems
                    .get(currentItemPosition);
            // The summary is hidden here and shown again further down only when there is no poster
            // bitmap.
            remoteViews
                    .setViewVisibility(R.id.txtSummaryDiaryWidget44, View.GONE);
            // With a poster, the image frame is made visible and tinted bg_img_alpha; without one
            // the tint is transparent.
            if (bitmap != null) {
                DiaryWidget4x3.setBitmapToImg(remoteViews, bitmap);
                remoteViews.setInt(R.id.linearImgWidget44, "setBackgroundColor",
                        mContext.getResources().getColor(R.color.bg_img_alpha));
            } else {
                remoteViews.setInt(R.id.linearImgWidget44, "setBackgroundColor",
                        mContext.getResources().getColor(android.R.color.transparent));
            }
            // The creator and date row shows only for a non-empty creator name. Within it, the
            // time view is hidden when formatShortDate returns empty text for getTimeEdit.
            remoteViews.setViewVisibility(R.id.linearNameAndDateWidget44,
                    View.GONE);
            if (!TextUtils.isEmpty(diaryItem.getCreateName())) {
                remoteViews.setViewVisibility(R.id.linearNameAndDateWidget44,
                        View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtNameOwnDiaryWidget44,
                        diaryItem.getCreateName());
                CharSequence strDate = PickDiaryActivity.formatShortDate(mContext,
                        diaryItem.getTimeEdit());
                if (!TextUtils.isEmpty(strDate)) {
                    remoteViews.setViewVisibility(R.id.txtTimeDiaryWidget44,
                            View.VISIBLE);
                    remoteViews.setTextViewText(R.id.txtTimeDiaryWidget44,
                            strDate);
                } else
                    remoteViews.setViewVisibility(R.id.txtTimeDiaryWidget44,
                            View.GONE);
                // White text over a poster, text_primary otherwise; the title below follows the
                // same split but uses the theme colour in place of text_primary.
                if (bitmap == null) {
                    remoteViews.setTextColor(
                            R.id.txtNameOwnDiaryWidget44,
                            mContext.getResources().getColor(
                                    R.color.text_primary));
                    remoteViews.setTextColor(
                            R.id.txtTimeDiaryWidget44,
                            mContext.getResources().getColor(
                                    R.color.text_primary));

                } else {
                    remoteViews.setTextColor(
                            R.id.txtNameOwnDiaryWidget44,
                            mContext.getResources().getColor(
                                    R.color.color_bg_white));
                    remoteViews.setTextColor(
                            R.id.txtTimeDiaryWidget44,
                            mContext.getResources().getColor(
                                    R.color.color_bg_white));
                }
            }
            remoteViews.setViewVisibility(R.id.txtTitleDiaryItemWidget44,
                    View.GONE);
            if (!TextUtils.isEmpty(diaryItem.getTitle())) {
                remoteViews.setViewVisibility(R.id.txtTitleDiaryItemWidget44,
                        View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtTitleDiaryItemWidget44,
                        diaryItem.getTitle());
                if (bitmap == null) {
                    remoteViews
                            .setTextColor(R.id.txtTitleDiaryItemWidget44,
                                    themeColor);

                } else {
                    remoteViews
                            .setTextColor(
                                    R.id.txtTitleDiaryItemWidget44,
                                    mContext.getResources().getColor(
                                            R.color.color_bg_white));
                }
            }
            remoteViews.setViewVisibility(R.id.txtSummaryDiaryWidget44,
                    View.GONE);
            // The summary shows only without a poster and with non-empty visible content, so a
            // poster item shows at most creator, date and title over the image.
            if (bitmap == null
                    && !TextUtils.isEmpty(diaryItem.getContent_visible())) {
                remoteViews.setViewVisibility(
                        R.id.txtSummaryDiaryWidget44, View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtSummaryDiaryWidget44,
                        diaryItem.getContent_visible());
            }

            // set image back and next
            remoteViews.setViewVisibility(R.id.imgBackWidget44, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.imgNextWidget44, View.VISIBLE);

            // Next (96) and back (97) send the position that was rendered; the receiver works out
            // the new position from it and this widget's id.
            Intent intentNext = new Intent(mContext, WidgetReceiver.class);
            intentNext.putExtra("KEY_CALL_FROM_WIDGET", 2);
            intentNext.putExtra("_key_action", 96);
            // Both arrow intents carry the row as it was read at the start of this render, so the
            // receiver sees the same diary and position that were drawn.
            intentNext.putExtra("KEY_WIDGET_44_ID", mId);
            intentNext.putExtra("KEY_WIDGET_44_DIARY_ID",
                    widget44Infor._diary_id);
            intentNext.putExtra("KEY_WIDGET_44_CURRENT_ITEM",
                    widget44Infor._current_diary_item);
            // Random request codes keep these broadcasts and the activity intents from resolving
            // to one PendingIntent, since PendingIntent matching ignores extras.
            remoteViews.setOnClickPendingIntent(
                    R.id.imgNextWidget44,
                    PendingIntent.getBroadcast(mContext,
                            new Random().nextInt(), intentNext, 0));

            Intent intentBack = new Intent(mContext, WidgetReceiver.class);
            intentBack.putExtra("KEY_CALL_FROM_WIDGET", 2);
            intentBack.putExtra("_key_action", 97);
            intentBack.putExtra("KEY_WIDGET_44_ID", mId);
            intentBack.putExtra("KEY_WIDGET_44_DIARY_ID",
                    widget44Infor._diary_id);
            intentBack.putExtra("KEY_WIDGET_44_CURRENT_ITEM",
                    widget44Infor._current_diary_item);
            remoteViews.setOnClickPendingIntent(
                    R.id.imgBackWidget44,
                    PendingIntent.getBroadcast(mContext, new Random().nextInt(),
                            intentBack, 0));

            // Tapping the content area opens EditorActivity on this item with EXTRA_EDIT false,
            // passing the item and diary ids.
            Intent intentDiaryItem = new Intent(mContext, EditorActivity.class);
            intentDiaryItem.putExtra("EXTRA_DIARY_ITEM_ID",
                    diaryItem.getId());
            intentDiaryItem.putExtra("EXTRA_EDIT", false);
            intentDiaryItem.putExtra("EXTRA_DIARY_ID",
                    diary.getId());
            remoteViews.setOnClickPendingIntent(
                    R.id.linearContentWidget4x3,
                    PendingIntent.getActivity(mContext,
                            new Random().nextInt(), intentDiaryItem, 0));
        }

        // set layout edit
        if (diary.canWrite()) {
            // Runs in both the item and no-item cases: a writable diary gets the photo and text
            // buttons, otherwise both are hidden.
            remoteViews.setViewVisibility(R.id.imgEditDiaryPhotoWidget44,
                    View.VISIBLE);
            remoteViews.setViewVisibility(R.id.imgEditDiaryTextWidget44,
                    View.VISIBLE);
            // Both buttons open EditorActivity for a new item in this diary (item id -1L,
            // EXTRA_EDIT true, relaunch true) and differ only in _key_action, 99 for photo and 98
            // for text, the same codes the 2x1 buttons send. FLAG_UPDATE_CURRENT refreshes the
            // extras if a matching PendingIntent already exists.
            Intent intentPhoto = new Intent(mContext, EditorActivity.class);
            intentPhoto.putExtra("relaunch", true);
            intentPhoto.putExtra("EXTRA_DIARY_ITEM_ID", -1L);
            intentPhoto.putExtra("EXTRA_DIARY_ID", diary.getId());
            intentPhoto.putExtra("EXTRA_EDIT", true);
            intentPhoto.putExtra("_key_action", 99);
            remoteViews.setOnClickPendingIntent(
                    R.id.imgEditDiaryPhotoWidget44,
                    PendingIntent.getActivity(mContext, new Random().nextInt(),
                            intentPhoto, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent intentText = new Intent(mContext, EditorActivity.class);
            intentText.putExtra("relaunch", true);
            intentText.putExtra("EXTRA_DIARY_ITEM_ID", -1L);
            intentText.putExtra("EXTRA_EDIT", true);
            intentText.putExtra("EXTRA_DIARY_ID", diary.getId());
            intentText.putExtra("_key_action", 98);
            remoteViews.setOnClickPendingIntent(
                    R.id.imgEditDiaryTextWidget44,
                    PendingIntent.getActivity(mContext, new Random().nextInt(),
                            intentText, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            remoteViews.setViewVisibility(R.id.imgEditDiaryPhotoWidget44,
                    View.GONE);
            remoteViews.setViewVisibility(R.id.imgEditDiaryTextWidget44,
                    View.GONE);
        }

        return remoteViews;
    }

    @Override
    protected void onPostExecute(RemoteViews remoteViews) {
        // A null result, from a missing or empty row, skips updateAppWidget and leaves the
        // instance showing its previous views.
        if (remoteViews != null)
            AppWidgetManager.getInstance(mContext).updateAppWidget(mId,
                    remoteViews);
    }
}
