package com.norvotix.widgets.linearLayout.imageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.media.MediaFiles;

/**
 * Shows an item's picture from the course media (MediaFiles: item type 1 alphabet, 2 words,
 * 3 phrases, and the item's image id) in the game screens. With zoom on, the picture grows into
 * place after the given delay; otherwise it is shown at once. A frame state marks the answer:
 * 1 plain, 3 correct (green), 4 wrong (red); a state with an image id also swaps the picture.
 * An id of -1 leaves the view empty.
 */
public class ImageViewer extends AppCompatImageView {

    public static final int STATE_CORRECT = 3;

    public static final int STATE_WRONG = 4;

    private int itemType = 2;

    public ImageViewer(Context context) {
        super(context);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showImage(boolean zoom, int type, int topicId, int imageId, long delay) {
        itemType = type;
        setImage(imageId);
        animate().cancel();
        if (zoom) {
            setScaleX(0.8f);
            setScaleY(0.8f);
            animate().scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(250L).start();
        } else {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    public void showImage(boolean zoom, int type, int topicId, int imageId) {
        showImage(zoom, type, topicId, imageId, 0L);
    }

    public void loadImage(boolean zoom, int type, int topicId, int imageId, long delay) {
        showImage(zoom, type, topicId, imageId, delay);
    }

    public void bindImage(boolean zoom, int type, int topicId, int imageId, boolean resetState) {
        if (resetState) {
            clearColorFilter();
        }
        showImage(zoom, type, topicId, imageId, 0L);
    }

    public void showStaticImage(boolean zoom, int type, int topicId, int imageId) {
        showImage(zoom, type, topicId, imageId, 0L);
    }

    /** Returns the option to its plain picture once its animation has played. */
    public void playAudio(boolean zoom, int type, int topicId, int imageId) {
        showImage(zoom, type, topicId, imageId, 0L);
    }

    public void setFrameState(int frameType, int state, int imageId, boolean animate) {
        if (imageId != -1) {
            setImage(imageId);
        }
        if (state == STATE_CORRECT) {
            setColorFilter(Color.argb(90, 76, 175, 80), PorterDuff.Mode.SRC_ATOP);
        } else if (state == STATE_WRONG) {
            setColorFilter(Color.argb(90, 244, 67, 54), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
        if (animate) {
            setScaleX(0.9f);
            setScaleY(0.9f);
            animate().scaleX(1f).scaleY(1f).setDuration(200L).start();
        }
    }

    public void showState(int type, int state, int imageId, boolean animate) {
        setFrameState(0, state, imageId, animate);
    }

    public void playAnimation(int topicId, int state, int imageId, boolean animate) {
        setFrameState(0, state, imageId, animate);
    }

    /** The picture's frames when it is a frame animation, else null. */
    public AnimationDrawable getAnimationDrawable() {
        Drawable drawable = getDrawable();
        return drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
    }

    /** The side of the (square) picture as laid out. */
    public int getImageSize() {
        return getWidth();
    }

    private void setImage(int imageId) {
        if (imageId == -1) {
            setImageDrawable(null);
            return;
        }
        Bitmap bitmap = MediaFiles.getImageBitmap(getContext(), itemType, imageId);
        // a picture the course has no file for: a plain placeholder, so its frame state shows
        if (bitmap == null) setImageResource(app.res2.DrawableIds.imagePlaceholder);
        else setImageBitmap(bitmap);
    }
}
