/*
 * View helpers shared across screens: a toolbar slide that moves two views together while resizing
 * one of them, a background setter that picks the call for the API level, and a reflective switch
 * that makes a PopupMenu show item icons. The single interpolator is shared by every moveToolbar
 * animation.
 */
package com.mivavan.diary.util;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.mivavan.diary.DiaryApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtil {
    private static TimeInterpolator mInterpolator = new AccelerateDecelerateInterpolator();

    public static void moveToolbar(float toPos, final View viewUp, final View viewDown, final int screenHeight) {
        // Already at the target, so no animator is created; the float comparison is exact.
        if (ViewCompat.getTranslationY(viewUp) == toPos) {
            return;
        }
        // The animation starts from viewUp's current translation, so viewDown jumps to that value
        // on the first frame if it was elsewhere.
        ValueAnimator animator = ValueAnimator.ofFloat(ViewCompat.getTranslationY(viewUp), toPos);
        animator.setInterpolator(mInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                ViewCompat.setTranslationY(viewUp, value);
                ViewCompat.setTranslationY(viewDown, value);
                // and update the height of the pane
                ViewGroup.LayoutParams lp = viewUp.getLayoutParams();
                if (lp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams) viewUp.getLayoutParams();
                    // Height becomes screenHeight - topMargin - value, which keeps the bottom edge
                    // at screenHeight: with 1920, a margin of 200 and value -150, the height is
                    // 1870, the top sits at 50 and the bottom at 1920. Other layout param types
                    // are only translated.
                    layoutParams.height = (int) (-value) + (screenHeight - layoutParams.topMargin);
                    viewUp.requestLayout();
                } else if (lp instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) viewUp.getLayoutParams();
                    layoutParams.height = (int) (-value) + (screenHeight - layoutParams.topMargin);
                    viewUp.requestLayout();
                }
            }
        });
        animator.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static final void setBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }

        // The API16 flag selects setBackground; otherwise the deprecated setBackgroundDrawable is
        // used, and a null drawable clears the background either way.
        if (DiaryApplication.API16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Scans for PopupMenu's private mPopup field; if there is none, the loop ends and
                // nothing changes.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    // getMethod finds only public methods, so setForceShowIcon must be public on
                    // the helper's class; any failure is caught below and only printed.
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
