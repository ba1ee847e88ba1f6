/*
 * Image view that clips its picture to a rounded rectangle and loads course pictures by item type
 * and image id. setImage reads appId when called, so setAppID must come first; the type defaults
 * to 2.
 */
package com.norvotix.widgets.linearLayout.imageView;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import app.media.MediaFiles;

/**
 * A search result's picture with rounded corners. setAppID picks the item type (2 words,
 * 3 phrases) whose course media setImage reads; an image id of 0 means no picture.
 */
public class RoundedImageViewAllForSearchV2 extends AppCompatImageView {

    private static final float CORNER_RADIUS_DP = 8f;

    private int appId = 2;

    public RoundedImageViewAllForSearchV2(Context context) {
        super(context);
        roundCorners();
    }

    public RoundedImageViewAllForSearchV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        roundCorners();
    }

    public void setAppID(int appId) {
        this.appId = appId;
    }

    public void setImage(int imageId) {
        if (imageId == 0) {
            setImageDrawable(null);
            return;
        }
        setImageBitmap(MediaFiles.getImageBitmap(getContext(), appId, imageId));
    }

    private void roundCorners() {
        // The radius is converted from dp to px once, e.g. 8 dp at density 2 gives 16 px.
        final float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is built from the view's current size each time it is asked for, so
                // it follows resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Clipping to the outline cuts the picture's corners, not just the shadow's shape.
        setClipToOutline(true);
    }
}
