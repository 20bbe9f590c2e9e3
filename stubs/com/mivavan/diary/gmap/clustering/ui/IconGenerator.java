// Stand-in for the map clustering library's IconGenerator (repackaged here): draws a content view into a bitmap.
package com.mivavan.diary.gmap.clustering.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class IconGenerator {

    private View mContent;

    public IconGenerator(Context context) {
    }

    public void setContentView(View view) {
        mContent = view;
    }

    /** The content view drawn at its layout size (or its own size where none is set). */
    public Bitmap makeIcon() {
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        mContent.measure(spec(lp == null ? 0 : lp.width), spec(lp == null ? 0 : lp.height));
        int width = Math.max(1, mContent.getMeasuredWidth());
        int height = Math.max(1, mContent.getMeasuredHeight());
        mContent.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mContent.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int spec(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
