// Stand-in for frescoimageviewer's ImageViewer (not served by any repository here): show() opens a
// full-screen Dialog with the image at the start position (loaded with Picasso; its URL is the ImageView's
// tag) and the overlay view on top.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * In this stub, only the image at the start position is shown, loaded with Picasso, and there is
 * no swiping to the other URLs; the library's viewer loads with Fresco and pages through the whole
 * list.
 */
public class ImageViewer {
    private final Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        Context context = builder.context;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.startPosition >= 0 && builder.startPosition < builder.urls.size()) {
            String url = String.valueOf(builder.urls.get(builder.startPosition));
            imageView.setTag(url);
            Picasso.with(context).load(url).into(imageView);
        }
        if (builder.overlayView != null) {
            root.addView(builder.overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
    }

    public void show() { dialog.show(); }

    public static class Builder<T> {
        private final Context context;
        private final List<T> urls;
        private View overlayView;
        private int startPosition;

        public Builder(Context context, List<T> urls) {
            this.context = context;
            this.urls = urls;
        }

        public Builder<T> setOverlayView(View view) {
            overlayView = view;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.show();
            return viewer;
        }
    }
}
