// Stand-in for Scissors' CropView (not served by any repository here): an ImageView with a square
// viewport; crop() returns the centred largest square of its bitmap.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropView extends ImageView {
    public CropView(Context context) { super(context); }

    public CropView(Context context, AttributeSet attrs) { super(context, attrs); }

    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The part of the bitmap inside the viewport, or null without a bitmap. */
    public Bitmap crop() {
        Bitmap bitmap = getImageBitmap();
        if (bitmap == null) return null;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }
}
