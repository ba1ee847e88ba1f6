/*
 * Draws and animates a touch hint made of a hand image and six concentric dots, all inside this
 * layout, which is moved around the screen with view property animations. init measures the hand
 * drawable to size the layout and the dots. The three show methods each check for an Activity
 * content root with no view tagged popup_menu_games, call ensureViews to rebuild any children that
 * clearAnimations dropped, place the layout and start the hand animation. The dots run a
 * grow-and-shrink wave through animateCircleDots, whose animation callbacks and a lazily created
 * Handler start each next step.
 */
package hint;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvotix.utils.AppUtils;

import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import androidx.core.content.ContextCompat;

/**
 * The layout is a fixed-size box with the dots container in its top-left corner and the hand
 * aligned to its bottom-right, so placing the box at a point minus handSize/2 centres the dots on
 * that point.
 */
public class HandHintView extends RelativeLayout {
    public int dotColorValue;
    public int accentColorValue;

    /**
     * Runs from every constructor. Layout direction is forced to left-to-right so that
     * ALIGN_PARENT_END in buildHandImage always means the right edge. The layout is sized and the
     * dots are built only when the hand drawable resolves; otherwise nothing is sized or built.
     * Example: a 100x120 hand gives circleInset 30, handSize 100 and extra 90 on each axis, so the
     * layout is 190x210.
     */
    public final void init(Context context) {
        setTag("hand_parent_view");
        dotColorValue   = ContextCompat.getColor(context, ColorIds.handHintDot);
        accentColorValue = ContextCompat.getColor(context, ColorIds.handHintAccent);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // hide(false) removes every child and nulls the container, so a rebuild does not stack
        // views.
        hide(false);

        Drawable handDrawable = ContextCompat.getDrawable(context, handDrawableId);
        if (handDrawable != null) {
            int handWidth  = handDrawable.getIntrinsicWidth();
            int handHeight = handDrawable.getIntrinsicHeight();
            // Starts hidden; showTapAnimation, showSwipeWithRotation and the non-fading branch of
            // showSlideAnimation set it visible.
            setVisibility(View.INVISIBLE);

            float circleSpacingFactor = 0.3f;
            // Up to integer-division rounding, circleInset becomes the diameter of the accent dot
            // at index 4.
            circleInset = Math.round(handWidth * circleSpacingFactor);
            handSize    = Math.round(handWidth * 1f);

            int extraW = (int) (handSize * 0.90f);
            int extraH = (int) (handSize * 0.90f);
            containerWidth  = handWidth  + extraW;
            containerHeight = handHeight + extraH;

            // The WRAP_CONTENT arguments are overwritten right away with the computed pixel size.
            ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.width  = containerWidth;
            containerParams.height = containerHeight;
            setLayoutParams(containerParams);

            buildCircles(context);
        }
    }

    public final long animDuration = 800L;
    /**
     * containerWidth, containerHeight, handSize and circleInset are set in init from the hand
     * drawable, and all positioning below uses them.
     */
    public int containerWidth;
    public int containerHeight;
    public int handSize;
    public int circleInset;
    /**
     * Holds the six dot views; nulled by clearAnimations and recreated by buildCircles.
     */
    public RelativeLayout circlesContainer;
    /**
     * Created lazily by buildHandImage; nulled by clearAnimations.
     */
    public ImageView handImage;
    /**
     * Created on first use in animateCircleDots and reused for the delayed shrink step.
     */
    public Handler handler;
    /**
     * Most recently posted delayed shrink, kept so clearAnimations can remove it.
     */
    public Runnable hideRunnable;

    public final int dotColor        = dotColorValue;
    public final int accentColor     = accentColorValue;
    /**
     * Instance field initializers run after super() and before the constructor body, so this is
     * already set when init reads it.
     */
    public final int handDrawableId  = DrawableIds.handHint;

    /**
     * All three constructors end in the three-argument one, which calls init.
     */
    public HandHintView(Context context) { this(context, null); }
    public HandHintView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public HandHintView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context); }

    /**
     * Creates the handSize-square dots container once, fills it with six centred ImageViews only
     * while it is empty, and restarts the dot wave at index 4 in both cases. Children draw in
     * index order, so each smaller dot sits on top of the larger ones.
     */
    public final void buildCircles(final Context context) {
        if(circlesContainer == null){
            circlesContainer = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(handSize, handSize);
            circlesContainer.setLayoutParams(params);

            circlesContainer.setVisibility(INVISIBLE);
            addView(circlesContainer);
        }
        if (circlesContainer != null) {
            if(circlesContainer.getChildCount() <= 0) {
                final int count = 6;
                // A bitmap failure, such as a zero size from a zero-width hand, is swallowed; dots
                // added before it stay, and the wave is not started.
                try {
                    for (int i = 0; i < count; i++) {
                        // Example with handSize 100 and circleInset 30: the step is 70/5 = 14, so
                        // the insets are 14, 28 … 84 and the sizes are 86, 72, 58, 44, 30 and 16.
                        int insetForThis = ((handSize - circleInset) / (count-1)) * (i+1);
                        int size = handSize - insetForThis;

                        int centerXY = size / 2;
                        int radius   = size / 2;

                        ImageView iv = new ImageView(context);

                        // The last child stays empty; it is only used for the pulse animation
                        if(i < count-1) {
                            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(b);
                            Paint p  = new Paint();
                            p.setAntiAlias(true);
                            // Index 4, the smallest drawn dot, takes the accent colour; indexes 0
                            // to 3 take the dot colour.
                            p.setColor(i == 4 ? accentColorValue : dotColorValue);
                            c.drawCircle((float) centerXY, (float) centerXY, radius, p);
                            iv.setImageBitmap(b);
                        }

                        RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(size, size);
                        dotParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        dotParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        // Adding at index i keeps each child index equal to i, which
                        // animateCircleDots relies on when it calls getChildAt.
                        circlesContainer.addView(iv, i, dotParams);
                    }
                    animateCircleDots(circlesContainer, 4);

                } catch (Exception ignored) {
                }
            }else{
                animateCircleDots(circlesContainer, 4);
            }
        }
    }

    /**
     * Used by animateSwipe's listener to flash the dots on alternate repeats; set to 1 whenever a
     * swipe pass begins.
     */
    public int tapCount = 0;

    /**
     * Alpha runs 0 to 1 over 400 ms and then reverses once, so the dots flash in and out over 800
     * ms. fillAfter holds the final alpha of 0 while visibility stays VISIBLE. The dot wave is
     * restarted alongside the flash.
     */
    public final void fadeInCircles() {
        if (circlesContainer != null) {
            circlesContainer.setVisibility(View.VISIBLE);

            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(400L);
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(true);
            circlesContainer.startAnimation(animation);

            animateCircleDots(circlesContainer, 4);
        }
    }

    /**
     * Dots come first and the hand second, so the hand is drawn over the dots. Since buildCircles
     * restarts the wave, each call also restarts the dot animation.
     */
    public final void ensureViews(Context ctx) {
        buildCircles(ctx);
        buildHandImage();
    }

    /**
     * Built once per set of children. With the forced left-to-right direction it sits flush with
     * the right and bottom edges of the layout.
     */
    public final void buildHandImage() {
        if (handImage == null) {
            handImage = new ImageView(getContext());
            handImage.setImageResource(handDrawableId);
            addView(handImage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            LayoutParams hp = (LayoutParams) handImage.getLayoutParams();
            hp.addRule(RelativeLayout.ALIGN_PARENT_END);
            hp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            handImage.setLayoutParams(hp);
        }
    }

    /**
     * Shows a press at the start point and a drag to the end point. launcher only decides whether
     * the extra top offset is added, and that offset applies to both points.
     */
    public void showTapAnimation(int launcher, boolean showStartPosition, float tapStartX, float tapEndX, float tapStartY, float tapEndY) {
        Context ctx = getContext();
        if (!(ctx instanceof Activity)) return;

        View root = ((Activity) ctx).findViewById(android.R.id.content);
        if (root == null) return;

        View popup = root.findViewWithTag("popup_menu_games");

        if(popup == null) {
            // Screens 209 and 304 need an extra top offset
            final int initialTopY = (launcher == 209 || launcher == 304) ? getResources().getDimensionPixelSize(DimenIds.handHintTopOffset) : 0;

            ensureViews(getContext());
            // Zero duration makes this an immediate jump. Division binds before subtraction, so
            // with handSize 100 and tapStartX 500, x is 450 and the 100-pixel dots container spans
            // 450 to 550, centred on the tap.
            animate().x(tapStartX-handSize / 2.0f).y(tapStartY-handSize / 2.0f + initialTopY).setDuration(0).start();

            if (showStartPosition) {
                setVisibility(View.VISIBLE);
                Animation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300L);
                fadeIn.setFillAfter(true);
                startAnimation(fadeIn);
            } else {
                setVisibility(View.VISIBLE);
            }

            // The dots fade in over 300 ms after a 400 ms delay, which lands them during the
            // hand's press.
            if (circlesContainer != null) {
                circlesContainer.setVisibility(View.VISIBLE);
                Animation ca = new AlphaAnimation(0f, 1f);
                ca.setDuration(300L);
                ca.setStartOffset(400L);
                ca.setFillAfter(true);
                circlesContainer.startAnimation(ca);
            }

            if (handImage != null) {

                // The pivot is the hand's top-left corner. Together with the translate, the hand
                // shrinks to 80% and moves up-left by half of handSize over 500 ms; with handSize
                // 100 that is 50 pixels on each axis.
                ScaleAnimation scale = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
                scale.setFillAfter(true);
                scale.setDuration(500L);
                scale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the press, the whole layout glides over 1500 ms so the dots centre
                        // on the end point, using the same half-size and top offsets as the start
                        // jump.
                        animate().x(tapEndX-handSize / 2.0f).y(tapEndY-handSize / 2.0f + initialTopY).setDuration(1500L).start();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });

                float dx = -Math.round(handSize / 2.0f);
                float dy = -Math.round(handSize / 2.0f);
                TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE,  0, Animation.ABSOLUTE, dx, Animation.ABSOLUTE,  0, Animation.ABSOLUTE, dy);
                translate.setDuration(500L);

                // AnimationSet(true) makes the children share the set's interpolator. fillAfter
                // keeps the pressed pose during the glide.
                AnimationSet anim = new AnimationSet(true);
                anim.addAnimation(scale);
                anim.addAnimation(translate);
                anim.setFillAfter(true);

                handImage.startAnimation(anim);
            }
        }
    }

    // Grows the dots one after another from index 4 down, then shrinks them back
    public final void animateCircleDots(final RelativeLayout root, final int index) {
        // new Handler() binds to the looper of the calling thread.
        if (handler == null) {
            handler = new Handler();
        }
        // The empty last child is left out of the count. With six children this gives 5, so
        // indexes 0 to 4 run; with fewer children the higher indexes are skipped, and with one or
        // none nothing runs.
        int childCount = root.getChildCount() - 1;

        if(childCount > 0 && index < childCount) {

            // Larger indexes grow more: index 4 reaches 1.15, 3 reaches 1.125, 2 reaches 1.1, 1
            // reaches 1.075 and 0 reaches 1.05.
            final float finalScale = 1.15f - ((4 - index) * 0.025f);

            // Only the first step pulses child 5, 300 ms out and 300 ms back.
            if(index == 4) {
                Animation anim = new ScaleAnimation(1f, finalScale, 1f, finalScale, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setRepeatCount(1);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setDuration(300);
                anim.setInterpolator(new AccelerateInterpolator());

                ImageView dot = (ImageView) root.getChildAt(5);
                if (dot != null) {
                    dot.startAnimation(anim);
                }
            }

            // The grow step holds at finalScale through fillAfter until a later step shrinks the
            // dot. Index 4 waits 150 ms and then grows for 150 ms; the other indexes grow for 100
            // ms.
            Animation anim = new ScaleAnimation(1f, finalScale, 1f, finalScale, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            if(index == 4) anim.setStartOffset(150);
            anim.setDuration(index == 4 ? 150 : 100);
            anim.setInterpolator(new LinearInterpolator());

            ImageView dot = (ImageView) root.getChildAt(index);
            if (dot != null) {
                dot.startAnimation(anim);
            }

            // Setting the listener after startAnimation still catches its callbacks, because the
            // animation starts on the next drawn frame.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The chain runs as follows: the end of grow 4 shrinks 4 and grows 3; grow 3
                    // grows 2; grow 2 shrinks 3 and grows 1; grow 1 shrinks 2 and grows 0; grow 0
                    // shrinks 1 and, 100 ms later, shrinks 0. Each shrink starts from a hard-coded
                    // scale that must equal that dot's finalScale, or the dot jumps.
                    switch (index) {
                        default:
                            break;

                        case 0: {
                            // (5-2) * 0.025 gives 1.075, the grown scale of index 1.
                            float scale = 1.15f - ((5-2) * 0.025f);
                            Animation closeAnim = new ScaleAnimation(scale, 1f, scale, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            closeAnim.setFillAfter(true);
                            closeAnim.setInterpolator(new LinearInterpolator());
                            closeAnim.setDuration(100);

                            ImageView dot2 = (ImageView) root.getChildAt(1);
                            if (dot2 != null) {
                                dot2.startAnimation(closeAnim);
                            }

                            // Each post overwrites this field, so clearAnimations can only remove
                            // the most recent one.
                            hideRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // (5-1) * 0.025 gives 1.05, the grown scale of index 0.
                                    float firstScale = 1.15f - ((5-1) * 0.025f);
                                    Animation closeAnim1 = new ScaleAnimation(firstScale, 1f, firstScale, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    closeAnim1.setFillAfter(true);
                                    closeAnim1.setInterpolator(new LinearInterpolator());
                                    closeAnim1.setDuration(100);

                                    ImageView dot1 = (ImageView) root.getChildAt(0);
                                    if (dot1 != null) {
                                        dot1.startAnimation(closeAnim1);
                                    }
                                }
                            };
                            handler.postDelayed(hideRunnable, 100L);
                        }
                        break;

                        case 1: {
                            // 1.15 - 0.05 = 1.1, the grown scale of index 2.
                            float scale = 1.15f - ((5-3) * 0.025f);
                            Animation closeAnim2 = new ScaleAnimation(scale, 1f, scale, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            closeAnim2.setFillAfter(true);
                            closeAnim2.setInterpolator(new LinearInterpolator());
                            closeAnim2.setDuration(100);

                            ImageView dot3 = (ImageView) root.getChildAt(2);
                            if (dot3 != null) {
                                dot3.startAnimation(closeAnim2);
                            }

                            animateCircleDots(root, 0);
                        }
                        break;

                        case 2: {
                            // 1.15 - 0.025 = 1.125, the grown scale of index 3.
                            float scale = 1.15f - ((5-4) * 0.025f);
                            Animation closeAnim3 = new ScaleAnimation(scale, 1f, scale, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            closeAnim3.setFillAfter(true);
                            closeAnim3.setInterpolator(new LinearInterpolator());
                            closeAnim3.setDuration(100);

                            ImageView dot4 = (ImageView) root.getChildAt(3);
                            if (dot4 != null) {
                                dot4.startAnimation(closeAnim3);
                            }

                            animateCircleDots(root, 1);
                        }
                        break;

                        case 3:
                            // Dot 3 is not shrunk here; its shrink starts when grow 2 ends.
                            animateCircleDots(root, 2);
                            break;

                        case 4: {
                            // finalScale is captured from the index-4 call, so this shrink starts
                            // at 1.15 and decelerates over 300 ms.
                            Animation closeAnim4 = new ScaleAnimation(finalScale, 1f, finalScale, 1f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            closeAnim4.setFillAfter(true);
                            closeAnim4.setInterpolator(new DecelerateInterpolator());
                            closeAnim4.setDuration(300);

                            ImageView dot5 = (ImageView) root.getChildAt(4);
                            if (dot5 != null) {
                                dot5.startAnimation(closeAnim4);
                            }

                            animateCircleDots(root, 3);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * With fade, only the hand fades, over 500 ms; the dots and the layout stay until
     * clearAnimations runs at the end. Without a hand, or without fade, everything is cleared at
     * once.
     */
    public void hide(boolean fade) {
        if (fade) {
            if (handImage != null) {
                AlphaAnimation fadeOut = new AlphaAnimation( 1f, 0f);
                fadeOut.setDuration(500L);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) { clearAnimations(); }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                handImage.startAnimation(fadeOut);
            } else {
                clearAnimations();
            }
        } else {
            clearAnimations();
        }
    }

    /**
     * Removes the pending delayed shrink, then cancels the animations on this view, the hand and
     * the dots container, including each child of a set, and detaches each listener after its
     * cancel. Finally it drops both references and removes all children, so the next ensureViews
     * rebuilds them. Animations on single dots are not cancelled one by one; those views go with
     * removeAllViews. Position and visibility stay as they were.
     */
    public final void clearAnimations() {
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }

        final View selfView = this;
        if (selfView.getAnimation() != null) {
            Animation selfAnim = selfView.getAnimation();
            selfAnim.cancel();
            selfAnim.setAnimationListener(null);
            if (selfAnim instanceof AnimationSet) {
                for (Animation child : ((AnimationSet) selfAnim).getAnimations()) {
                    child.cancel();
                    child.setAnimationListener(null);
                }
            }
        }

        if (handImage != null && handImage.getAnimation() != null) {
            Animation a = handImage.getAnimation();
            a.cancel();
            a.setAnimationListener(null);
            if (a instanceof AnimationSet) {
                for (Animation child : ((AnimationSet) a).getAnimations()) {
                    child.cancel();
                    child.setAnimationListener(null);
                }
            }
        }

        if (circlesContainer != null && circlesContainer.getAnimation() != null) {
            Animation ca = circlesContainer.getAnimation();
            ca.cancel();
            ca.setAnimationListener(null);
            if (ca instanceof AnimationSet) {
                for (Animation child : ((AnimationSet) ca).getAnimations()) {
                    child.cancel();
                    child.setAnimationListener(null);
                }
            }
        }
        circlesContainer = null;
        handImage = null;
        removeAllViews();
    }

    /**
     * Shows a repeating press at the start point. The layout is turned when the space below the
     * point is too short for it.
     */
    public void showSwipeWithRotation(boolean showStartPosition, float swipePositionStartX, float swipePositionStartY, int screenHeight, boolean repeat) {
        Context ctx = getContext();
        if (!(ctx instanceof Activity)) return;

        View root = ((Activity) ctx).findViewById(android.R.id.content);
        if (root == null) return;

        View popup = root.findViewWithTag("popup_menu_games");

        if(popup == null) {
            ensureViews(getContext());
            // Without rotation, the dots container's top edge lands half a hand above the start
            // point.
            final float initialTopY = swipePositionStartY - Math.round(handSize / 2.0f);
            if ((screenHeight - swipePositionStartY) <= containerHeight) { // not enough room below: rotate the hand
                // clearAnimations does not reset the rotation; a later hint with room below sets
                // it back to 0.
                setRotation(-90f);
                // Example with screenHeight 1000, start y 850 and a 190x210 layout: the 150 pixels
                // below are no more than 210, so it rotates, and y becomes 850 - 190 + 50 = 710.
                animate().x(swipePositionStartX - Math.round(handSize / 2.0f)).y(swipePositionStartY - Math.round(containerWidth) + handSize / 2.0f).setDuration(0).start();
            } else {
                setRotation(0f);
                animate().x(swipePositionStartX - Math.round(handSize / 2.0f)).y(initialTopY).setDuration(0).start();
            }

            setVisibility(View.VISIBLE);
            if (showStartPosition) {
                Animation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(500L);
                fadeIn.setFillAfter(true);
                startAnimation(fadeIn);
            }

            // The swipe loop repeats only when repeat is set; otherwise it ends in hide(true).
            animateSwipe(repeat);
        }
    }

    /**
     * Slides the hint across the screen at 28% of the display height, toward the left edge, or
     * toward the right edge when AppUtils reports a right-to-left language.
     */
    public void showSlideAnimation(boolean showStartPosition, int displayWidth, int displayHeight) {
        Context ctx = getContext();
        if (!(ctx instanceof Activity)) return;

        View root = ((Activity) ctx).findViewById(android.R.id.content);
        if (root == null) return;

        View popup = root.findViewWithTag("popup_menu_games");

        if(popup == null) {
            // Example with displayWidth 1080 and containerWidth 190: left-to-right runs from 890
            // to -190 and ends fully off-screen on the left, while right-to-left runs from 95 to
            // 1080.
            final int initialStartX = AppUtils.isRtlLanguage(getContext()) ? (containerWidth / 2) : displayWidth - containerWidth;
            final int finalEndX = AppUtils.isRtlLanguage(getContext()) ? displayWidth : -containerWidth;

            ensureViews(getContext());
            animate().x(initialStartX).y((int) (displayHeight * 0.28f)).setDuration(0).start();

            if (showStartPosition) {
                Animation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300L);
                fadeIn.setFillAfter(true);
                startAnimation(fadeIn);
            } else {
                setVisibility(View.VISIBLE);
            }

            // A second property animation over 2000 ms moves the layout from the start to the end
            // position.
            animate().x(finalEndX).y((int) (displayHeight * 0.28f)).setDuration(2000).start();

            if (circlesContainer != null) {
                circlesContainer.setVisibility(View.VISIBLE);
                Animation ca = new AlphaAnimation(0f, 1f);
                ca.setDuration(450L);
                ca.setStartOffset(500);
                ca.setFillAfter(true);
                circlesContainer.startAnimation(ca);
            }

            if (handImage != null) {
                // Same press pose as in showTapAnimation, with no listener, because the layout is
                // already sliding.
                ScaleAnimation scale = new ScaleAnimation( 1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                scale.setFillAfter(true);
                scale.setDuration(500L);

                float dx = -Math.round(handSize / 2.0f);
                float dy = -Math.round(handSize / 2.0f);

                TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dx, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dy);
                translate.setDuration(500L);

                AnimationSet anim = new AnimationSet(true);
                anim.addAnimation(scale);
                anim.addAnimation(translate);
                anim.setFillAfter(true);
                handImage.startAnimation(anim);
            }
        }
    }

    /**
     * Plays the press and release over and over on the hand while the layout stays in place.
     */
    public final void animateSwipe(final boolean repeat) {
        if (handImage != null) {
            ScaleAnimation scale = new ScaleAnimation(1f, 0.75f, 1f, 0.75f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            scale.setRepeatMode(Animation.REVERSE);
            // Five reversed repeats give six passes of 800 ms each, 4800 ms in all, for both the
            // scale and the translate.
            scale.setRepeatCount(5);
            scale.setDuration(800L);

            // The pressed pose shrinks the hand to 75% and moves it up-left by 0.55 of handSize;
            // with handSize 100 that is 55 pixels.
            float dx = -Math.round(handSize * 0.55f);
            float dy = -Math.round(handSize * 0.55f);

            TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dx, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dy);
            translate.setRepeatMode(Animation.REVERSE);
            translate.setRepeatCount(5);
            translate.setDuration(800L);
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    tapCount = 1;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With repeat the loop restarts from scratch with no end; otherwise the hand
                    // fades out and everything is cleared.
                    if(repeat) {
                        animateSwipe(true);
                    }else{
                        hide(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Trace from 1: repeat 1 makes 2, so the dots flash and the count resets to 0;
                    // repeat 2 makes 1; repeat 3 flashes; repeat 4 makes 1; repeat 5 flashes. A
                    // flash comes each time the hand reaches the pressed pose and turns back.
                    tapCount += 1;

                    // Every second repeat, flash the circles
                    if (tapCount >= 2) {
                        tapCount = 0;
                        fadeInCircles();
                    }
                }
            });

            AnimationSet anim = new AnimationSet(true);
            anim.addAnimation(scale);
            anim.addAnimation(translate);
            // The set's accelerating interpolator replaces the children's own, because
            // AnimationSet(true) shares it.
            anim.setInterpolator(new AccelerateInterpolator());
            handImage.startAnimation(anim);
        }
    }
}
