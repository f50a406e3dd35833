/*
 * Builds its two text lines in code and stacks them at the bottom of a vertical layout with equal
 * padding; callers fill them through setSender and setDate, in any order and as often as needed.
 */
package com.talnofen.vanilla.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Laid over the full-screen photo: who sent it and when, in white at the bottom.
 */
public class ImageOverlayView extends LinearLayout {
    private final TextView senderTextView;
    private final TextView dateTextView;

    public ImageOverlayView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        // Converts 16dp to pixels for the screen's density, so 32 pixels at density 2; the cast
        // drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        senderTextView = new TextView(context);
        senderTextView.setTextColor(Color.WHITE);
        senderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        senderTextView.setTypeface(Typeface.DEFAULT_BOLD);
        // Added before the date, so the bold sender line sits above it.
        addView(senderTextView);

        dateTextView = new TextView(context);
        dateTextView.setTextColor(Color.WHITE);
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        addView(dateTextView);
    }

    public void setSender(String sender) {
        senderTextView.setText(sender);
    }

    public void setDate(String date) {
        dateTextView.setText(date);
    }
}
