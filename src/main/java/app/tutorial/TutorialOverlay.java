/*
 * Runs an animated tutorial over an activity: a full-screen overlay with a dimming layer, a
 * pointer icon and an optional top bar for a title or for skipping, all added to the activity's
 * content view and found again later by view tags. The constructor calls init(), which builds the
 * views and, after startDelay, starts either one view-to-view demonstration (mode 3) or a chain of
 * text hints listed by buildHintList (mode 4). Each step posts a series of runnables on one shared
 * Handler, moves the icon with PositionAnimation, draws highlights on the inner layer with
 * CircleAnimation and records the last highlighted box in bounds. The text-hint steps then call
 * the step listener to start the next hint, and the chain ends in showFirstHint, which opens the
 * last highlight out over the screen and reports ACTION_DISMISS to the action listener. Progress
 * is stored per scene number through AppPreferences, and reset() or dismiss() cancel the current
 * stage and remove the views.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;

import gd.CircleEffect;
import gd.LetterEffectA;
import gd.LetterEffectB;
import gd.RectEffect;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.model.FormPosition;

import java.util.ArrayList;

import app.media.TouchFadeListener;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

/**
 * Holds all tutorial state in public mutable fields; active turns true only inside init() and
 * false in reset(), so after a reset the instance stays inactive unless init() is called again.
 */
public class TutorialOverlay
{
    /**
     * Receives the index of the hint step that has just finished; -1 starts a chain at its first
     * entry. Every caller in this class ignores the returned boolean.
     */
    public interface OnStepListener
    {
        boolean onStep(int step);
    }

    /**
     * Receives ACTION_DISMISS from showFirstHint once the closing hint has played; the returned
     * boolean is not read here.
     */
    public interface OnActionListener
    {
        boolean onAction(int action);
    }

    /**
     * The value 13 is both the terminator that buildHintList appends and the action code sent to
     * the action listener; showHintChain maps it to showFirstHint.
     */
    public final int ACTION_DISMISS = 13;

    /**
     * SHORT_DURATION fades the counter icon in; LONG_DURATION times every icon move and
     * MID_DURATION every highlight, so most stages wait max(LONG, MID) = 1000 ms plus a pause
     * before the next one.
     */
    public final long SHORT_DURATION = 600L;
    public final long LONG_DURATION  = 1000L;
    public final long MID_DURATION   = 700L;

    /**
     * These numbers double as CircleAnimation arguments: as a shape type 1 is a circle and 2 a
     * rectangle, as a mode 1 closes a circle in from the screen corners and 2 opens a shape out
     * over the screen, and 1 and 2 also serve as colour flags and as bounds[5] values, so changing
     * one constant changes all those uses.
     */
    public final int MODE_CIRCLE_IN  = 1;
    public final int MODE_CIRCLE_OUT = 2;
    public final int MODE_BUBBLE     = 3;

    /**
     * The stage most recently posted; each stage overwrites it before posting the next, so reset()
     * and pause() remove only this latest runnable, and the chained stages check active themselves
     * when they run.
     */
    public Runnable pendingRunnable;
    /**
     * Created lazily by whichever method posts first; reset() sets it to null, and the next
     * posting then creates a new one on the calling thread's looper.
     */
    public Handler handler;
    /**
     * The window's decor view and its android.R.id.content child; every view of the tutorial is
     * added to contentView or inside it, and the step methods look up the form's views in it by
     * tag.
     */
    public ViewGroup contentView;
    public ViewGroup decorView;
    /**
     * Set to this in init(); showHintChain does nothing while it is null, so clearSelfRef() keeps
     * any later chain from starting.
     */
    public TutorialOverlay selfRef;
    /**
     * Top and left of the window's visible display frame; subtracted from getLocationOnScreen
     * results to turn screen coordinates into overlay coordinates, and left at 0 when the frame
     * starts at the screen edge.
     */
    public int offsetY = 0;
    public int offsetX = 0;
    /**
     * Full-screen layer tagged 10001 that catches taps and holds the pointer icon and any counter
     * icons; an overlay already in the content view is reused.
     */
    public OverlayLayout overlayView;
    /**
     * Drawing layer tagged 10002 inside overlayView; CircleAnimation draws highlight shapes on it,
     * and its background colour tells the steps whether a highlight has already run.
     */
    public FavoriteRef overlayInner;
    public Activity activity;
    /**
     * Container for the title or skip bar; reset() slides the bar out before removing the
     * container.
     */
    public RelativeLayout hintLayout;
    /**
     * Created on first access through getDualListeners().
     */
    public DualListenerHolder dualListeners;
    /**
     * Created on first access through getListenerHolder(), which setStepListener calls, so the
     * holder exists once a step listener has been set.
     */
    public ListenerHolder listenerHolder;
    /**
     * 3 starts showViewAnimation and 4 starts the hint chain; with any other value the overlay is
     * built but no animation starts.
     */
    public int hintMode;
    /**
     * In mode 3 the tag of the start view, whose target has tag + 50; in mode 4 the base to which
     * +100, +300 and up to +800 are added to find the form's views.
     */
    public int hintIndex;
    /**
     * Read only in title mode, where it picks the hint shown: 1 selects hints 5 and 6, and 2 to 6
     * select hints 7 to 11 in order.
     */
    public int option;
    /**
     * showFirstHint compares its index with stepCount + 1; below that, and with showHintBottom
     * set, it clears the layer instead of ending the tutorial.
     */
    public int stepCount;
    /**
     * Delay in milliseconds before the icon appears and the first animation starts.
     */
    public long startDelay;
    /**
     * hasData goes to buildHintList as showHintBottom and adds every applicable hint regardless of
     * stored progress; showTitle switches to title mode with a back bar and longer pauses;
     * enabledFlag is the scene 2 flag read at construction.
     */
    public boolean hasData;
    public boolean showTitle;
    public boolean enabledFlag;
    /**
     * Drawable resource of the pointer icon; its intrinsic width sets iconWidth.
     */
    public int iconRes = DrawableIds.pointerIcon;
    public ImageView iconView;
    /**
     * Intrinsic width of the icon drawable, also used as its height when the icon is placed; stays
     * 0 if the drawable cannot be loaded.
     */
    public int iconWidth;
    /**
     * True from the middle of init() until reset(); most stages check it and stop or reset when it
     * is false.
     */
    public boolean active = false;
    /**
     * Pause in milliseconds after a hint before the next stage; init() replaces it with hideDelay
     * (4500) in title mode.
     */
    public long showDelay = 1500L;
    public long hideDelay = 4500L;
    /**
     * Display size in pixels from init(); used for placing the icon and for CircleAnimation radii
     * that reach the farthest screen corner.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int[] bounds = new int[7]; // Letzte Markierung: x, y, Breite, Höhe, Farbflag, Form
    /**
     * Measured width and height of the last target view found by showRangeAnimation; -1 until one
     * is found, and reset() does not change them.
     */
    public int lastX = -1;
    public int lastY = -1;
    /**
     * Overlay position of that target view, shifted by showRangeAnimation toward where the icon
     * should point, and read again by its later stage.
     */
    public int targetX = -1;
    public int targetY = -1;
    /**
     * Form data providing the full text, its text range and the selection range; read by
     * buildHintList and by the text hints.
     */
    public FormPosition hintData;
    public Runnable runnable2;
    public Handler handler2;


    /**
     * Stores the settings and reads scene 2 into enabledFlag before init(), because init() and
     * buildHintList decide from that flag which hints and bars to show.
     */
    public TutorialOverlay(Activity activity, FormPosition data, int mode, int hintIndex, boolean hasData, boolean showTitle, long delay, int option, int stepCount)
    {
        this.hintData = data;
        this.hintMode = mode;
        this.hintIndex = hintIndex;
        this.hasData = hasData;
        this.showTitle = showTitle;
        this.startDelay = delay;
        this.option = option;
        this.stepCount = stepCount;
        this.enabledFlag = AppPreferences.isTutorialScene(activity, 2);

        init(activity);
    }

    /**
     * Builds the overlay views when the activity has a window and a content view, then schedules
     * the first animation after startDelay. It returns before adding any view, leaving active
     * false, when no hint would be shown.
     */
    public final void init(Activity activity)
    {
        // Tags used to find views this class added earlier, so a second overlay on the same screen
        // reuses them instead of stacking new ones.
        Integer dismissTag = 10005;
        Integer titleTag = 10003;
        Integer innerTag = 10002;
        Integer overlayTag = 10001;

        this.activity = activity;

        // With a null activity nothing is built and contentView stays null.
        if (activity == null)
        {
            return;
        }

        // Referenz auf sich selbst für die Hinweiskette
        selfRef = this;

        Window window = activity.getWindow();

        if (window == null)
        {
            return;
        }

        decorView = (ViewGroup)window.getDecorView();
        contentView = decorView.findViewById(android.R.id.content);

        if (contentView == null)
        {
            return;
        }

        // Title mode keeps each hint on screen longer: showDelay becomes 4500 ms instead of 1500
        // ms.
        if (showTitle)
        {
            showDelay = hideDelay;
        }

        // Statusbar-Höhe ermitteln, sobald Layout fertig ist
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed on its first call, so the offsets are measured once, after the first
                // layout pass; the delayed start runnable measures them again.
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // A zero top means the frame starts at the screen edge, and offsetY then keeps its
                // previous value; the same holds for offsetX below.
                if (computeStatusBarHeight(decorView) > 0)
                {
                    offsetY = computeStatusBarHeight(decorView);
                }

                if (computeLeftInset() > 0)
                {
                    offsetX = computeLeftInset();
                }
            }
        });

        // Only mode 4 yields a list; it is null when no hint applies, which makes isMultiHint
        // false.
        ArrayList<Integer> hintList = buildHintList(hintData, hintIndex, hasData, showTitle, hintMode);

        // The mode 3 finger hint also requires enabledFlag and is shown outside title mode only
        // until showViewAnimation has stored scene 3.
        boolean needFingerHint = (hintMode == 3 && !showTitle && !AppPreferences.isTutorialScene(activity, 3) && enabledFlag);
        boolean isMultiHint = (hintMode == 4 && hintList != null);

        // Without any hint to show, the method stops here, before active is set, so no view is
        // added.
        if (!hasData && !needFingerHint && !isMultiHint && !showTitle)
        {
            return;
        }

        // Bildschirmgröße ermitteln
        DisplayMetrics metrics = new DisplayMetrics();
        // Display size in pixels, used to place the icon and to size CircleAnimation radii.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        active = true;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        Drawable iconDrawable = ContextCompat.getDrawable(activity, iconRes);

        if (iconDrawable != null)
        {
            // Without a drawable iconWidth stays 0 and the icon is placed flush with the screen
            // corner.
            iconWidth = iconDrawable.getIntrinsicWidth();
        }

        // Overlay über gesamten Bildschirm
        overlayView = contentView.findViewWithTag(overlayTag);

        // An overlay left by an earlier instance is reused; otherwise a new one fills the content
        // view on top of its children.
        if (overlayView == null)
        {
            overlayView = new OverlayLayout(activity);
            overlayView.setTag(overlayTag);
            contentView.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Klick auf Overlay schließt Hint (nicht im Titelmodus)
        overlayView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Setting a click listener makes the overlay clickable, so taps do not reach the
                // screen below; outside title mode a tap ends the tutorial, while in title mode
                // only the bar's back button closes it.
                if (!showTitle)
                {
                    reset();
                }
            }
        });

        // Innere Animationsfläche
        overlayInner = overlayView.findViewWithTag(innerTag);

        // The inner layer is reused the same way, by its tag, inside the overlay.
        if (overlayInner == null)
        {
            overlayInner = new FavoriteRef(activity);
            overlayInner.setTag(innerTag);
            overlayView.addView(overlayInner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Starting from the initial colour marks that no highlight has run yet; the first
        // CircleAnimation switches to the dim colour, and each step compares against the initial
        // colour to choose its opening effect.
        overlayInner.setBackgroundOverlayColor(ContextCompat.getColor(activity, ColorIds.overlayInitial));
        // Bereits vorhandene Leisten suchen
        LinearLayout titleBarLayout = (LinearLayout)contentView.findViewWithTag(titleTag);
        // These tags are set on the back buttons of bars added earlier, so finding one means that
        // bar already exists.
        LinearLayout dismissBarLayout = (LinearLayout)contentView.findViewWithTag(dismissTag);

        // A new container is added whenever the bar this mode needs is missing; the skip bar
        // itself is inflated only when its own conditions below also hold.
        if ((showTitle && titleBarLayout == null) || (!showTitle && dismissBarLayout == null))
        {
            hintLayout = new RelativeLayout(activity);
            contentView.addView(hintLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null)
            {
                // Option 1: Titel und Zurück in der Action Bar
                if (showTitle && titleBarLayout == null)
                {
                    // inflate with attachToRoot true returns the root, hintLayout itself, which is
                    // why the result can be cast to RelativeLayout.
                    RelativeLayout titleRoot = (RelativeLayout) inflater.inflate(ResourceIdsPrimary.tutorialBarLayout, hintLayout, true);
                    titleRoot.invalidate();

                    LinearLayout titleBar = titleRoot.findViewById(ResourceIds.tutorialBar);
                    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                    // Pins the bar to the top of the container; onApplyInsets later pads the
                    // container below the system bar.
                    titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    titleBar.setLayoutParams(titleParams);

                    LinearLayout backLayout = titleRoot.findViewById(ResourceIds.backButton);
                    // Tagging the back button with 10003 lets a later instance detect that this
                    // title bar exists.
                    backLayout.setTag(titleTag);

                    TextView titleText = titleRoot.findViewById(ResourceIds.barTitle);
                    titleText.setText(activity.getResources().getString(StringIds.tutorialTitle));

                    new TouchFadeListener(backLayout, true).setTouchFilter(new TouchFadeListener.TouchFilter()
                    {
                        @Override
                        public boolean accept(View v)
                        {
                            // An AbstractActivity is closed through its own exit method; any other
                            // activity is finished directly, which also ends the tutorial.
                            if (activity instanceof AbstractActivity)
                            {
                                ((AbstractActivity) activity).exitActivity();
                            }
                            else
                            {
                                activity.finish();
                            }

                            return false;
                        }
                    });

                }

                // Option 2: Nur Zurück, keine Daten im Screen
                // Leiste wird nach 500 ms eingefahren
                if (!hasData && enabledFlag && !showTitle && dismissBarLayout == null)
                {
                    // The skip bar appears only when the tutorial is enabled, there is no data to
                    // show and title mode is off.
                    RelativeLayout dismissRoot = (RelativeLayout) inflater.inflate(ResourceIdsPrimary.tutorialBarLayout, hintLayout, true);
                    dismissRoot.invalidate();

                    LinearLayout dismissBar = dismissRoot.findViewById(ResourceIds.tutorialBar);

                    if (dismissBar != null)
                    {
                        RelativeLayout.LayoutParams dismissParams = (RelativeLayout.LayoutParams) dismissBar.getLayoutParams();
                        dismissParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        dismissBar.setLayoutParams(dismissParams);

                        int[] attrs = new int[]{android.R.attr.actionBarSize};
                        // The bar height comes from the actionBarSize attribute of the tutorial
                        // style and is 0 if the style does not set it; the styled attributes are
                        // recycled right after reading.
                        TypedArray ta = activity.obtainStyledAttributes(ResourceIdsQuaternary.tutorialStyle, attrs);
                        float actionBarHeightDp = ta.getDimensionPixelSize(0, 0);
                        ta.recycle();

                        // The bar starts one bar height above its place and slides down into view
                        // 500 ms later over 500 ms; reset() slides it back up the same distance.
                        dismissBar.setY(-actionBarHeightDp);
                        Handler h_ = new Handler();
                        Runnable run_ = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dismissBar.animate()
                                        .translationY(0f)
                                        .setDuration(500L)
                                        .start();
                            }
                        };
                        h_.postDelayed(run_, 500L);
                    }

                    LinearLayout backLayout2 = dismissRoot.findViewById(ResourceIds.backButton);
                    backLayout2.setTag(dismissTag);

                    TextView titleText2 = dismissRoot.findViewById(ResourceIds.barTitle);
                    titleText2.setText(activity.getResources().getString(StringIds.skipTutorial));

                    new TouchFadeListener(backLayout2, true).setTouchFilter(new TouchFadeListener.TouchFilter()
                    {
                        @Override
                        public boolean accept(View v)
                        {
                            // Skipping clears scene 2, so the next overlay has enabledFlag false:
                            // no finger hint, no skip bar, and buildHintList adds nothing unless
                            // hasData or title mode is set.
                            AppPreferences.setTutorialScene(activity, 2, false);
                            reset();

                            return false;
                        }
                    });
                }
            }
        }

        // Insets nach Layout-Durchlauf anwenden
        overlayView.post(() -> TutorialOverlay.this.installInsetsListener());

        // Icon nach Layout-Pass und startDelay anzeigen
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Integer iconTag = 10004;

                // Offsets are read again here so the icon is placed with current values even if
                // the layout listener has not fired yet.
                if (computeStatusBarHeight(decorView) > 0)
                {
                    offsetY = computeStatusBarHeight(decorView);
                }

                if (computeLeftInset() > 0)
                {
                    offsetX = computeLeftInset();
                }

                // Auch überprüfen, ob Icon schon vorhanden ist, wenn nicht dann neu erstellen
                iconView = (ImageView) overlayView.findViewWithTag(iconTag);

                // The icon sits at the bottom-right corner: on a 1080x2340 screen with iconWidth
                // 120, offsetX 0 and offsetY 63 it is placed at x 960, y 2157.
                if (iconView == null)
                {
                    iconView = new ImageView(activity);
                    iconView.setTag(iconTag);
                    iconView.setBackground(ContextCompat.getDrawable(activity, iconRes));
                    overlayView.addView(iconView, -2, -2);
                    // Icon unten rechts positionieren
                    int posX = screenWidth - iconWidth - offsetX;
                    int posY = screenHeight - offsetY - iconWidth;
                    iconView.setX(posX);
                    iconView.setY(posY);
                }

                if (contentView == null || overlayView == null)
                {
                    return;
                }

                // Starts the mode's first animation; hintList was built earlier in init() and is
                // captured by this runnable.
                if (hintMode == 3)
                {
                    showViewAnimation(hintIndex, showTitle);
                }
                else if (hintMode == 4)
                {
                    showHintChain(hintList, hintData, hintIndex, showTitle);
                }
            }
        }, startDelay);
    }

    /**
     * Registers onApplyInsets on the overlay and requests a fresh inset pass; init() posts this
     * call so it runs after the overlay has been attached.
     */
    public final void installInsetsListener()
    {
        ViewCompat.setOnApplyWindowInsetsListener(overlayView, (v, insets) ->
        {
            return onApplyInsets(v, insets);
        });

        ViewCompat.requestApplyInsets(overlayView);
    }

    /**
     * Shifts the overlay by the system bars' top and left insets and pads the bar container by the
     * same amounts, then returns the insets unchanged so other listeners still receive them.
     */
    public final WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets)
    {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int top = systemBars.top;
        int left = systemBars.left;

        if (overlayView != null)
        {
            overlayView.setY(top);
            overlayView.setX(left);
        }

        if (hintLayout != null)
        {
            hintLayout.setPadding(left, top, 0, 0);
        }

        return insets;
    }

    /**
     * Hint 6: highlights the span that findSpanRange picks in the TextView tagged form + 100, then
     * moves the icon to the part of the text outside the selection in the TextView tagged form +
     * 300 and frames it, and finally reports hintIndex to the step listener. Three stages run in
     * turn: at once, 1600 ms later, and 1000 ms plus showDelay after that.
     */
    public final void showTextAnimation(int hintIndex, FormPosition data, int form, boolean showTitle)
    {
        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Ends quietly if reset() has run since this stage was posted.
                if (!active)
                {
                    return;
                }

                TextView textView = (TextView) contentView.findViewWithTag(form + 100);

                if (textView == null)
                {
                    return;
                }

                // Ziel-TextView ermitteln
                Rect textBounds = new Rect();
                Paint textPaint = textView.getPaint();
                // Both ranges are [start, end) index pairs into data.getText(), as the substring
                // call below shows for the selection.
                int[] selectedRangePos = data.getTextRange();
                int[] newRange = data.getSelectionRange();

                int selectedLength = newRange[1] - newRange[0];
                // korrektur counts the characters of the text range beyond the selection: text
                // range [0, 8] and selection [0, 5] give 3.
                int korrektur = data.getTextRange()[1] - data.getTextRange()[0] - selectedLength;

                String textFullString = textView.getText().toString();
                String selectedText = data.getText().substring(newRange[0], newRange[1]);

                // myRange has an inclusive end index, which is why the bounds call below measures
                // up to myRange[1] + 1.
                int[] myRange = findSpanRange(textFullString, selectedText);

                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

                int offsetLeftPx = 0;

                // Offset des vorderen Texts berechnen
                if (myRange[0] > 0)
                {
                    // The span's left offset is the ink width of the text before it plus its left
                    // bearing, plus half the gap between advance and ink width: ink 100, bearing 2
                    // and advance 108 give 106.
                    Rect bounds2 = new Rect();
                    Paint textPaint2 = textView.getPaint();
                    textPaint2.getTextBounds(textFullString, 0, myRange[0], bounds2);
                    float frontTextWidth = textPaint2.measureText(textFullString, 0, myRange[0]);
                    offsetLeftPx = bounds2.width() + Math.abs(bounds2.left) + ((int) frontTextWidth - bounds2.width()) / 2;
                }

                // Bounds des Text berechnen
                textPaint.getTextBounds(textFullString, myRange[0], myRange[1] + 1, textBounds); // Bounds des Textes ermitteln
                int width = textBounds.width();
                int height = textBounds.height();
                // The gap between the font's top line and the top of the glyph ink, added so the
                // highlight starts at the ink rather than at the line top.
                int offsetPx_ = (int) Math.abs(fontMetrics.top) - Math.abs(textBounds.top);
                int offsetPx__ = Math.abs(textBounds.left);

                int[] location = new int[2];
                textView.getLocationOnScreen(location);

                // Screen position of the ink box, turned into overlay coordinates by subtracting
                // the offsets.
                int targetX__ = location[0] + offsetPx__ + offsetLeftPx - offsetX;
                int targetY__ = location[1] - offsetY + offsetPx_;

                TextView textView2 = (TextView) contentView.findViewWithTag(form + 300);

                // Without the second TextView the tutorial ends here.
                if (textView2 == null)
                {
                    reset();
                    return;
                }

                // Bounds des gesamten Textes ermitteln
                Rect bounds2_ = new Rect();
                Paint textPaint2_ = textView2.getPaint();
                Paint textPaint2_Korrigiert = textView2.getPaint();
                Rect bounds2_Korrigiert = new Rect();
                Paint.FontMetrics fontMetrics2_ = textPaint2_.getFontMetrics();

                int fromPosition, toPosition;
                int offsetLeftPx2 = 0;

                // Markierten Rest hinter bzw. vor der Auswahl bestimmen
                if (newRange[0] <= selectedRangePos[0])
                {
                    // With the selection at the start of the text range the rest follows it, so
                    // text range [0, 8] and selection [0, 5] give [5, 8]; otherwise the rest lies
                    // before it, so selection [3, 8] gives [0, 3].
                    fromPosition = newRange[1];
                    toPosition = newRange[1] + korrektur;
                }
                else
                {
                    fromPosition = selectedRangePos[0];
                    toPosition = newRange[0];
                }

                // Offset des vorderen Texts berechnen
                if (newRange[0] <= selectedRangePos[0])
                {
                    // The left offset is measured up to the start of that rest, with the same
                    // formula as for the first span.
                    float backTextWidth = textPaint2_Korrigiert.measureText(data.getText(), 0, newRange[1]);
                    textPaint2_Korrigiert.getTextBounds(data.getText(), 0, newRange[1], bounds2_Korrigiert); // Hole die Bounds, um die Breite zu messen
                    offsetLeftPx2 = bounds2_Korrigiert.width() + Math.abs(bounds2_Korrigiert.left) + ((int) backTextWidth - bounds2_Korrigiert.width()) / 2;
                }
                else if (selectedRangePos[0] > 0)
                {
                    float backTextWidth = textPaint2_Korrigiert.measureText(data.getText(), 0, selectedRangePos[0]);
                    textPaint2_Korrigiert.getTextBounds(data.getText(), 0, selectedRangePos[0], bounds2_Korrigiert); // Hole die Bounds, um die Breite zu messen
                    offsetLeftPx2 = bounds2_Korrigiert.width() + Math.abs(bounds2_Korrigiert.left) + ((int) backTextWidth - bounds2_Korrigiert.width()) / 2;
                }

                // Bounds des Text berechnen
                textPaint2_.getTextBounds(data.getText(), fromPosition, toPosition, bounds2_);
                String text2 = data.getText().substring(fromPosition, toPosition);
                int width2 = bounds2_.width();
                int height2 = bounds2_.height();
                int offsetPx2_ = (int) Math.abs(fontMetrics2_.top) - Math.abs(bounds2_.top);
                int offsetPx__2 = Math.abs(bounds2_.left);

                int[] location2 = new int[2];
                textView2.getLocationOnScreen(location2);

                int targetX2 = location2[0] + offsetPx__2 + offsetLeftPx2 - offsetX;
                int targetY2 = location2[1] - offsetY + offsetPx2_;
                // Shapes from earlier hints are removed so only this hint's highlights show.
                overlayInner.clearShapes();
                // The icon stops 20% of the span's height inside its bottom-right corner: for a
                // 200x50 box that is 10 px in from the right and the bottom.
                int offsetX_ = (int) (height * 0.2f);

                // Starte Icon im Wort am Ende
                PositionAnimation textAnimation = new PositionAnimation(iconView.getX(),
                        targetX__ + (width - offsetX_),
                        iconView.getY(),
                        targetY__ + (height - offsetX_), 0f, false);
                textAnimation.setDuration(LONG_DURATION);
                textAnimation.setInterpolator(new FastOutSlowInInterpolator());
                iconView.startAnimation(textAnimation);

                // True only while the layer still has its initial colour, so the rectangle uses
                // mode 1 for the first highlight and mode 0 afterwards; for rectangles both grow
                // the width from zero.
                boolean fillCircle = (overlayInner.getBackgroundOverlayColor() == ContextCompat.getColor(activity, ColorIds.overlayInitial));
                // Rechteck um das Wort aufziehen
                CircleAnimation textScreenAnimation = new CircleAnimation(overlayInner,
                        MODE_CIRCLE_OUT,
                        targetX__,
                        targetY__,
                        width,
                        height,
                        fillCircle ? 1 : 0,
                        1);
                textScreenAnimation.setDuration(MID_DURATION);

                // Animation starten
                overlayView.startAnimation(textScreenAnimation);

                // Ziel des Icons
                pendingRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!active)
                        {
                            reset();
                            return;
                        }

                        // The icon's right edge ends 20% of its width past the rest's left edge,
                        // just below it and tilted to 88 degrees: with iconWidth 120 its x is
                        // targetX2 - 96.
                        int targetX_1 = targetX2 - iconWidth + (int) (iconWidth * 0.2f);
                        int targetY_1 = targetY2 + height2;

                        PositionAnimation finaltextAnimation = new PositionAnimation(iconView.getX(),
                                targetX_1,
                                iconView.getY(),
                                targetY_1, 88f, false);
                        finaltextAnimation.setDuration(LONG_DURATION);
                        finaltextAnimation.setInterpolator(new FastOutSlowInInterpolator());
                        iconView.startAnimation(finaltextAnimation);

                        // Kept for showFirstHint; slot 5 set to 2 makes the closing animation open
                        // this box out as a rectangle, with colour flag 2 from slot 4.
                        bounds[0] = targetX2;
                        bounds[1] = targetY2;
                        bounds[2] = width2;
                        bounds[3] = height2;
                        bounds[4] = MODE_CIRCLE_OUT;
                        bounds[5] = MODE_CIRCLE_OUT;
                        // Animation des Wortes mit Farbe dann erzeugen mit Daten des Textes
                        CircleAnimation finalCircleAnimation = new CircleAnimation(overlayInner,
                                MODE_CIRCLE_OUT,
                                targetX2,
                                targetY2,
                                width2,
                                height2,
                                0,
                                MODE_CIRCLE_OUT);
                        finalCircleAnimation.setDuration(MID_DURATION);

                        overlayView.startAnimation(finalCircleAnimation);

                        if (!showTitle)
                        {
                            // Outside title mode scene 6 is stored, so buildHintList leaves hint 6
                            // out next time unless hasData is set.
                            AppPreferences.setTutorialScene(activity, 6, true);
                        }

                        pendingRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (active)
                                {
                                    if (listenerHolder != null && listenerHolder.listener != null)
                                    {
                                        listenerHolder.listener.onStep(hintIndex);
                                    }
                                }
                            }
                        };

                        // With the default showDelay the next step starts 2500 ms after this
                        // stage, 5500 ms in title mode.
                        handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + showDelay);

                    }
                };

                if (handler == null)
                {
                    handler = new Handler();
                }

                // The second stage waits 1600 ms, after both the 1000 ms icon move and the 700 ms
                // highlight have ended.
                handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + 600);
            }
        };

        if (handler == null)
        {
            handler = new Handler();
        }

        // Posted with no delay, so the first stage runs on a later turn of the looper rather than
        // inside this call.
        handler.postDelayed(pendingRunnable, 0);
    }

    /**
     * Returns the hint ids for mode 4, in the order 5 to 11 followed by ACTION_DISMISS, or null
     * for any other mode, when the tutorial is off, or when no hint applies. A hint is added when
     * it fits the data and either its scene is not yet stored outside title mode, showHintBottom
     * is set, or title mode picks it through option. Example: outside title mode with no stored
     * scenes, text range [0, 8], selection [0, 5] and none of the other features, the list is [5,
     * 6, 13].
     */
    public final ArrayList<Integer> buildHintList(FormPosition selectedText, int form, boolean showHintBottom, boolean showTitle, int hintMode)
    {
        ArrayList<Integer> hintList = new ArrayList<>();

        if (hintMode == 4)
        {
            // With the tutorial disabled only hasData or title mode can produce hints.
            if (enabledFlag || showHintBottom || showTitle)
            {
                if (selectedText != null)
                {
                    // Für den eigentlichen Tutorialverlauf
                    int[] select_ = selectedText.getSelectionRange();
                    int[] text_ = selectedText.getTextRange();

                    boolean hasLearnTitleScene = AppPreferences.isTutorialScene(activity, 9);

                    // Hint 5 has no data condition and is added whenever its flags allow.
                    boolean learnTextHint_ = ((!showTitle && !AppPreferences.isTutorialScene(activity, 5)) || showHintBottom || (showTitle && (option == 1)));

                    if (learnTextHint_)
                    {
                        hintList.add(5);
                        int offsetPx__ = select_[0];
                        int offsetPx_ = select_[1];
                    }

                    int length = text_[1] - text_[0];

                    int korrektur__ = length - (select_[1] - select_[0]);

                    // Hint 6 needs text outside the selection: text range [2, 10] with selection
                    // [2, 6] leaves 4 characters.
                    if (korrektur__ > 0)
                    {
                        boolean learnRangeHint_ = ((!showTitle && !AppPreferences.isTutorialScene(activity, 6)) || showHintBottom || (showTitle && (option == 1)));

                        if (learnRangeHint_)
                        {
                            hintList.add(6);
                            int offsetPx = text_[0];
                            int offsetPx_ = text_[1];
                        }
                    }

                    boolean hasWhitespaces = selectedText.hasWhitespace();

                    if (hasWhitespaces)
                    {
                        boolean learnRangeHintSpace_ = ((!showTitle && !AppPreferences.isTutorialScene(activity, 7)) || showHintBottom || (showTitle && (option == 2)));

                        if (learnRangeHintSpace_)
                        {
                            hintList.add(7);
                            boolean hasWhite_ = selectedText.hasWhitespace();
                        }
                    }

                    boolean hasPlural = selectedText.hasPlural();

                    if (hasPlural)
                    {
                        boolean learnRangeHintMultiple_ = ((!showTitle && !AppPreferences.isTutorialScene(activity, 8)) || showHintBottom || (showTitle && (option == 3)));

                        if (learnRangeHintMultiple_)
                        {
                            hintList.add(8);
                            boolean hasMulti_ = selectedText.hasPlural();
                        }
                    }

                    // Hint 9 depends on a view tagged form + 600 only in the default alternative;
                    // showHintBottom or title option 4 add it even without that view.
                    boolean hintReverse_ = (contentView.findViewWithTag(form + 600) != null);

                    if ((hintReverse_ && !showTitle && !AppPreferences.isTutorialScene(activity, 9)) || showHintBottom || (showTitle && (option == 4)))
                    {
                        hintList.add(9);
                    }

                    if (selectedText.hasPairForm())
                    {
                        boolean learnZeroHint_ = ((!showTitle && !AppPreferences.isTutorialScene(activity, 10)) || showHintBottom || (showTitle && (option == 5)));

                        if (learnZeroHint_)
                        {
                            hintList.add(10);
                        }
                    }

                    if (selectedText.hasSlashForm())
                    {
                        boolean learnSlashHint_ = ((!showTitle && !AppPreferences.isTutorialScene(activity, 11)) || showHintBottom || (showTitle && (option == 6)));

                        if (learnSlashHint_)
                        {
                            hintList.add(11);
                        }
                    }

                    // The terminator makes the chain end in showFirstHint; a list with no hint
                    // gets none and is returned as null below.
                    if (hintList.size() > 0)
                    {
                        hintList.add(ACTION_DISMISS);  // Abschluss
                    }
                }
            }

            if (hintList.isEmpty())
            {
                return null;
            }

            return hintList;
        }

        return null;
    }

    // Hinweise der Liste nacheinander abspielen
    public final void showHintChain(final ArrayList<Integer> hintList, final FormPosition data, final int selectedFormIndex, final boolean showTitle)
    {
        // The chain needs selfRef from init(); after clearSelfRef(), or without a list, nothing
        // plays.
        if (selfRef == null || hintList == null)
        {
            return;
        }

        // Each step method ends by calling onStep with the index it was given, so onStep(k) plays
        // hintList[k + 1]. For [5, 6, 13]: onStep(-1) plays hint 5 at index 0, onStep(0) plays
        // hint 6, onStep(1) reaches showFirstHint, and no step follows it. This replaces any step
        // listener set from outside.
        selfRef.setStepListener(new OnStepListener()
        {
            @Override
            public boolean onStep(int stepIndex)
            {
                int nextIndex = stepIndex + 1;

                // Past the end of the list, or below 0, the chain stops without further action.
                if (nextIndex >= hintList.size() || nextIndex < 0)
                {
                    return false;
                }

                // showTitle is passed where the step methods expect showHintBottom, so in title
                // mode they do not store scenes 5, 7, 8, 10 and 11.
                switch (hintList.get(nextIndex))
                {
                    case 5:
                        // Scene 13 is cleared whenever hint 5 starts; showFirstHint sets it again
                        // before showing its final prompt.
                        AppPreferences.setTutorialScene(activity, 13, false);
                        showSpanAnimation(nextIndex, data, selectedFormIndex, showTitle);
                        break;

                    case 6:
                        showTextAnimation(nextIndex, data, selectedFormIndex, showTitle);
                        break;

                    case 7:
                        showRangeAnimation(nextIndex, data, selectedFormIndex, 7, showTitle);
                        break;

                    case 8:
                        showRangeAnimation(nextIndex, data, selectedFormIndex, 8, showTitle);
                        break;

                    case 9:
                        showCounterAnimation(nextIndex, selectedFormIndex, showTitle);
                        break;

                    case 10:
                        showPairAnimation(nextIndex, selectedFormIndex, 10, showTitle);
                        break;

                    case 11:
                        showPairAnimation(nextIndex, selectedFormIndex, 11, showTitle);
                        break;

                    case ACTION_DISMISS:
                        showFirstHint(showTitle, selectedFormIndex);
                        break;

                    default:
                        break;
                }

                return false;
            }
        });

        // The holder exists because setStepListener created it; -1 makes the listener start with
        // index 0.
        listenerHolder.listener.onStep(-1);
    }

    /**
     * Closing step: moves the icon to the right screen edge and opens the last highlight recorded
     * in bounds out over the whole screen, then after 1000 ms picks the ending. With
     * showHintBottom set and selectedFormIndex below stepCount + 1 the layer is restored for
     * further steps; without showHintBottom the icon fades out and the tutorial resets; otherwise
     * scene 13 is stored and a RatingPrompt is shown. In every active case the action listener
     * then receives ACTION_DISMISS.
     */
    public final void showFirstHint(boolean showHintBottom, int selectedFormIndex)
    {
        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (active)
                {
                    int targetX__ = bounds[0];
                    int targetY__ = bounds[1];
                    int width = bounds[2];
                    int height = bounds[3];
                    int offsetPx = bounds[4];
                    int offsetPx_ = bounds[5];

                    // The icon's target height depends on the layoutType integer resource: 70% of
                    // the screen height when it is 1, otherwise 50%.
                    PositionAnimation textAnimation = new PositionAnimation(iconView.getX(),
                            screenWidth - iconWidth,
                            iconView.getY(),
                            screenHeight * ((activity.getResources().getInteger(IntegerRes.layoutType) == 1) ? 0.7f : 0.5f),
                            0f, false);
                    textAnimation.setDuration(LONG_DURATION);
                    textAnimation.setInterpolator(new FastOutSlowInInterpolator());
                    iconView.startAnimation(textAnimation);

                    CircleAnimation textScreenAnimation;

                    // Slot 5 of 0 or 1 marks a circle, which opens from the box centre with a
                    // radius of half the larger side; any other value opens the rectangle to full
                    // screen. The colour flag comes from slot 4.
                    if (offsetPx_ == 0 || offsetPx_ == 1)
                    {
                        textScreenAnimation = new CircleAnimation(overlayInner,
                                MODE_CIRCLE_IN,
                                targetX__ + (width / 2),
                                targetY__ + (height / 2),
                                Math.max((width / 2), (height / 2)),
                                MODE_CIRCLE_OUT,
                                offsetPx);
                    }
                    else
                    {
                        textScreenAnimation = new CircleAnimation(overlayInner,
                                MODE_CIRCLE_OUT,
                                targetX__,
                                targetY__,
                                width,
                                height,
                                MODE_CIRCLE_OUT,
                                offsetPx);
                    }

                    textScreenAnimation.setDuration(MID_DURATION);

                    overlayView.startAnimation(textScreenAnimation);

                    pendingRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            if (active)
                            {
                                // Only the first branch leaves the overlay and icon in place for
                                // another hint.
                                if (showHintBottom && selectedFormIndex < (stepCount + 1))
                                {
                                    // Restoring the initial colour makes the next hint's first
                                    // highlight close in from the corners again.
                                    overlayInner.setBackgroundOverlayColor(ContextCompat.getColor(activity, ColorIds.overlayInitial));
                                    overlayInner.clearShapes();
                                }
                                else
                                {
                                    if (!showHintBottom)
                                    {
                                        Animation finalAnimation = new AlphaAnimation(1f, 0f);
                                        finalAnimation.setDuration(500);
                                        iconView.startAnimation(finalAnimation);

                                        finalAnimation.setAnimationListener(new Animation.AnimationListener()
                                        {
                                            @Override
                                            public void onAnimationStart(Animation animation)
                                            {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation)
                                            {
                                                reset();
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation)
                                            {

                                            }
                                        });
                                    }
                                    else
                                    {
                                        AppPreferences.setTutorialScene(activity, 13, true);
                                        RatingPrompt rp = new RatingPrompt(activity);
                                        rp.show(activity, 13);
                                    }
                                }

                                if (dualListeners != null && dualListeners.primaryListener != null)
                                {
                                    dualListeners.primaryListener.onAction(ACTION_DISMISS);
                                }
                            }
                            else
                            {
                                reset();
                            }

                        }
                    };

                    if (handler == null)
                    {
                        handler = new Handler();
                    }

                    // max(500, 700) + 300 = 1000 ms, so the ending starts after the 700 ms
                    // highlight has finished.
                    handler.postDelayed(pendingRunnable, Math.max(500, MID_DURATION) + 300);
                }
                else
                {
                    reset();
                }
            }

        };

        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(pendingRunnable, 0);
    }

    /**
     * Mode 3 demonstration: circles the view tagged hintIndex, moves the icon to the view tagged
     * hintIndex + 50 and frames it, then hands over to showFirstHint. Stages run 500 ms after the
     * call, 1600 ms later, and 1000 ms plus showDelay after that.
     */
    public final void showViewAnimation(int hintIndex, boolean showTitle)
    {
        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (active)
                {
                    View startView = contentView.findViewWithTag(hintIndex);

                    // A missing start view just ends this stage; a missing target view resets the
                    // tutorial below.
                    if (startView == null)
                    {
                        return;
                    }

                    int startW = startView.getMeasuredWidth();
                    int startH = startView.getMeasuredHeight();

                    int[] pos = new int[2];
                    startView.getLocationOnScreen(pos);
                    // Converted to overlay coordinates as in the other steps.
                    int startX = pos[0] - offsetX;
                    int startY = pos[1] - offsetY;

                    View targetView = contentView.findViewWithTag(hintIndex + 50);

                    if (targetView == null)
                    {
                        reset();
                        return;
                    }

                    int targetW = targetView.getMeasuredWidth();
                    int targetH = targetView.getMeasuredHeight();

                    int[] locT = new int[2];
                    targetView.getLocationOnScreen(locT);
                    int targetX = locT[0] - offsetX;
                    int targetY = locT[1] - offsetY;

                    // Icon zum Start-View bewegen
                    int staticX = startX + startW;
                    int staticY = (int) (startH * 0.85f) + startY;
                    // The icon goes to the start view's right edge at 85% of its height; x moves
                    // over 1000 ms and y over 500 ms.
                    iconView.animate()
                            .x(staticX)
                            .setDuration(LONG_DURATION)
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .start();

                    iconView.animate()
                            .y(staticY)
                            .setDuration(500L)
                            .setInterpolator(new FastOutSlowInInterpolator())
                            .start();

                    // Kreis von Mitte Start-View expandieren
                    CircleAnimation centerCircle = new CircleAnimation(overlayInner,
                            MODE_CIRCLE_IN,
                            startX + startW / 2,
                            startY + startH / 2,
                            Math.max(startW / 2, startH / 2),
                            MODE_CIRCLE_IN,
                            MODE_CIRCLE_IN);
                    // Mode 1 closes a circle in from beyond the farthest screen corner onto the
                    // start view, ending at half its larger side plus 10 px, with colour flag 1.
                    centerCircle.setDuration(MID_DURATION);
                    overlayView.startAnimation(centerCircle);

                    // Icon zu Target verschieben
                    if (!active)
                    {
                        reset();
                        return;
                    }

                    final int finalTargetX = targetX;
                    final int finalTargetY = targetY;
                    final int finalTargetW = targetW;
                    final int finalTargetH = targetH;

                    pendingRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (active)
                            {
                                // The icon's right edge ends 20% of its width past the target's
                                // left edge, just below the target, tilted to 88 degrees.
                                int newTX = finalTargetX - (iconWidth - (int) (iconWidth * 0.2f));
                                int newTY = finalTargetY + finalTargetH;
                                PositionAnimation targetPos = new PositionAnimation(iconView.getX(), newTX, iconView.getY(), newTY, 88f, false);
                                targetPos.setDuration(LONG_DURATION);
                                targetPos.setInterpolator(new FastOutSlowInInterpolator());
                                iconView.startAnimation(targetPos);

                                // Kept for showFirstHint; slot 5 set to 2 makes the target open
                                // out as a rectangle with colour flag 2.
                                bounds[0] = finalTargetX;
                                bounds[1] = finalTargetY;
                                bounds[2] = finalTargetW;
                                bounds[3] = finalTargetH;
                                bounds[4] = MODE_CIRCLE_OUT;
                                bounds[5] = MODE_CIRCLE_OUT;
                                // Rechteck um Ziel-View aufziehen
                                CircleAnimation endToTarget = new CircleAnimation(overlayInner,
                                        MODE_CIRCLE_OUT,
                                        finalTargetX,
                                        finalTargetY,
                                        finalTargetW,
                                        finalTargetH,
                                        0,
                                        MODE_CIRCLE_OUT);
                                endToTarget.setDuration(MID_DURATION);
                                overlayView.startAnimation(endToTarget);

                                pendingRunnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (active)
                                        {
                                            // showTitle goes in as showHintBottom and hintIndex as
                                            // the index compared with stepCount.
                                            showFirstHint(showTitle, hintIndex);

                                            if (!showTitle)
                                            {
                                                // Outside title mode scene 3 is stored, which keeps
                                                // init() from showing this finger hint again.
                                                AppPreferences.setTutorialScene(activity, 3, true);
                                            }

                                        }
                                        else
                                        {
                                            reset();
                                        }
                                    }
                                };

                                if (handler == null)
                                {
                                    handler = new Handler();
                                }

                                handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + showDelay);
                            }
                            else
                            {
                                reset();
                            }

                        }
                    };

                    if (handler == null)
                    {
                        handler = new Handler();
                    }

                    handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + 600);
                }
            }
        };

        if (handler == null)
        {
            handler = new Handler();
        }

        // The first stage waits 500 ms.
        handler.postDelayed(pendingRunnable, 500);

        // An instance that was never activated still has its views removed here; the stage already
        // posted then does nothing, since active is false.
        if (!active)
        {
            reset();
        }
    }

    /**
     * Hint 9: circles the centre of the text in the TextView tagged form + 600 and shows a counter
     * icon above it, which fades in and, with the default showDelay, fades out 2800 ms later;
     * hintIndex reaches the step listener after 1000 ms plus showDelay.
     */
    public final void showCounterAnimation(int hintIndex, int form, boolean showTitle)
    {
        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (active)
                {
                    TextView textView = (TextView) contentView.findViewWithTag(form + 600);

                    // Without the counter text the chain stops here.
                    if (textView == null)
                    {
                        return;
                    }

                    Rect textBounds = new Rect();
                    Paint textPaint = textView.getPaint();
                    String fullText = textView.getText().toString();
                    textPaint.getTextBounds(fullText, 0, fullText.length(), textBounds); // Bounds des Textes ermitteln
                    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                    // Text size
                    int width = textBounds.width();
                    int height = textBounds.height();
                    int offsetPx = (int) Math.abs(fontMetrics.top) - Math.abs(textBounds.top);
                    int offsetPx2 = Math.abs(textBounds.left);

                    int[] location = new int[2];
                    textView.getLocationOnScreen(location);
                    // Mitte des Textes ermitteln
                    int targetX = location[0] + (width / 2) + offsetPx2 - offsetX;
                    int targetY = location[1] - offsetY + (height / 2) + offsetPx;

                    final ImageView icon = new ImageView(activity);
                    icon.setBackground(ContextCompat.getDrawable(activity, DrawableIds.counterIcon));
                    // The counter icon is added to overlayView, so reset() removes it together
                    // with the other children.
                    overlayView.addView(icon, -2, -2);

                    // Das Icon positionieren
                    int sizePx = Math.round(1.3f * width);
                    // A square icon 1.3 times the text width, centred over the text: width 40 and
                    // height 30 give sizePx 52, x at targetX - 26 and y at targetY - 64.
                    icon.getLayoutParams().width = sizePx;
                    icon.getLayoutParams().height = sizePx;

                    float iconStartX = targetX - (((sizePx - width) / 2f) + (width / 2f));
                    float iconStartY = targetY - sizePx - Math.round(height / 2.5); // Abstand zum Text

                    icon.setX(iconStartX);
                    icon.setY(iconStartY);

                    Animation fadein = new AlphaAnimation(0f, 1f);
                    fadein.setDuration(SHORT_DURATION);
                    icon.startAnimation(fadein);
                    overlayInner.clearShapes();

                    // Starte Icon im Wort am Ende
                    int offsetX_ = Math.round((width / 2.4f));
                    int offsetY_ = Math.round((height / 2.4f));

                    // The pointer stops width / 2.4 right of and height / 2.4 below the text
                    // centre, 17 and 13 px for a 40x30 box.
                    PositionAnimation textAnimation = new PositionAnimation(iconView.getX(),
                            targetX + offsetX_,
                            iconView.getY(),
                            targetY + offsetY_, 0f, false);
                    textAnimation.setDuration(LONG_DURATION);
                    textAnimation.setInterpolator(new FastOutSlowInInterpolator());
                    iconView.startAnimation(textAnimation);

                    boolean fillCircle = (overlayInner.getBackgroundOverlayColor() == ContextCompat.getColor(activity, ColorIds.overlayInitial));
                    // expandiere Kreis um die Mitte des Textes
                    bounds[0] = targetX - (width / 2);
                    bounds[1] = targetY - (height / 2);
                    bounds[2] = width;
                    bounds[3] = height;
                    // Recorded as a circle (shape 1) by the text box's top-left corner, as
                    // showFirstHint adds half the width and height back to find the centre.
                    bounds[4] = MODE_CIRCLE_IN;
                    bounds[5] = MODE_CIRCLE_IN;
                    // Circle of radius min(width, height) + 10 around the text centre; it closes
                    // in for the first highlight and grows from zero for later ones.
                    CircleAnimation textScreenAnimation = new CircleAnimation(overlayInner,
                            MODE_CIRCLE_IN,
                            targetX,
                            targetY,
                            Math.min(width, height),
                            fillCircle ? MODE_CIRCLE_IN : 0,
                            MODE_CIRCLE_IN);
                    textScreenAnimation.setDuration(MID_DURATION);

                    overlayView.startAnimation(textScreenAnimation);

                    pendingRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Animation fadeout = new AlphaAnimation(1f, 0f);
                            fadeout.setDuration(MID_DURATION);
                            fadeout.setFillAfter(true);
                            // fillAfter keeps the counter icon invisible after the fade; the view
                            // stays in overlayView until reset().
                            icon.startAnimation(fadeout);
                        }
                    };

                    if (handler == null)
                    {
                        handler = new Handler();
                    }

                    handler.postDelayed(pendingRunnable, showDelay + 1300L);

                    // The scene is stored as soon as this stage runs, before its animations
                    // finish: 14 in title mode, 9 otherwise.
                    if (showTitle)
                    {
                        AppPreferences.setTutorialScene(activity, 14, true);
                    }
                    else
                    {
                        AppPreferences.setTutorialScene(activity, 9, true);
                    }

                    pendingRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (active)
                            {
                                if (listenerHolder != null && listenerHolder.listener != null)
                                {
                                    listenerHolder.listener.onStep(hintIndex);
                                }
                            }
                        }
                    };

                    // pendingRunnable now holds the step call, so reset() cancels that one rather
                    // than the fade-out posted above.
                    handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + showDelay);
                }
                else
                {
                    reset();
                }
            }
        };

        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(pendingRunnable, 0);
    }

    /**
     * Hint 5: finds the selected letters in the TextView tagged selectedForm + 100 and circles
     * them, then circles the selection within the full text in the TextView tagged selectedForm +
     * 300 and passes form, the chain index, to the step listener. Unlike the other steps it
     * measures both views as soon as it is called; its stages then run at once, 1600 ms later, and
     * 1000 ms plus showDelay after that.
     */
    public final void showSpanAnimation(int form, FormPosition data, int selectedForm, boolean showHintBottom)
    {
        int[] myRangePos = data.getSelectionRange();
        // FormTextview finden
        TextView textView = (TextView) contentView.findViewWithTag(selectedForm + 100);

        if (textView == null)
        {
            // Returning here, or at the second view below, posts nothing, so the chain stops.
            return;
        }

        // Bounds des Text ermitteln
        String text = textView.getText().toString();
        String selectedLetter = data.getText().substring(myRangePos[0], myRangePos[1]);
        // The first case-insensitive match of the selected letters in the displayed text, or {0,
        // 0} when they do not occur.
        int[] newRange = findMatchingRange(text, selectedLetter, myRangePos);

        Rect textBounds = new Rect();
        Paint textPaint = textView.getPaint();

        int offsetPx2 = 0;

        // Offset des vorderen Texts berechnen
        if (newRange[0] > 0)
        {
            Rect bounds2 = new Rect();
            Paint textPaint2 = textView.getPaint();
            String text2 = textView.getText().toString();
            textPaint2.getTextBounds(text2, 0, newRange[0], bounds2);
            float frontTextWidth = textPaint2.measureText(text2, 0, newRange[0]);
            offsetPx2 = bounds2.width() + Math.abs(bounds2.left) + ((int) frontTextWidth - bounds2.width()) / 2;
        }

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textPaint.getTextBounds(text, newRange[0], newRange[1], textBounds);
        // Text size
        int width = textBounds.width();
        int height = textBounds.height();
        int offsetPx = (int) Math.abs(fontMetrics.top) - Math.abs(textBounds.top);
        int offsetPx_ = Math.abs(textBounds.left);

        int[] location = new int[2];
        textView.getLocationOnScreen(location);
        // Mitte des Textes ermitteln
        int targetX = location[0] - offsetX + (width / 2) + offsetPx_ + offsetPx2;
        int targetY = location[1] - offsetY + offsetPx + (height / 2);

        TextView textView2 = (TextView) contentView.findViewWithTag(selectedForm + 300);

        if (textView2 == null)
        {
            return;
        }

        Rect bounds2 = new Rect();
        Paint textPaint2 = textView2.getPaint();
        Paint.FontMetrics fontMetrics2 = textPaint2.getFontMetrics();

        int offsetPx2_ = 0;

        // Offset des vorderen Texts berechnen
        if (myRangePos[0] > 0)
        {
            Rect bounds3 = new Rect();
            Paint textPaint3 = textView2.getPaint();
            String text3 = data.getText();
            textPaint3.getTextBounds(text3, 0, myRangePos[0], bounds3);
            float frontTextWidth2 = textPaint3.measureText(text3, 0, myRangePos[0]);
            offsetPx2_ = bounds3.width() + Math.abs(bounds3.left) + ((int) frontTextWidth2 - bounds3.width()) / 2;
            int korrektur_ = bounds3.width();
        }

        textPaint2.getTextBounds(data.getText(), myRangePos[0], myRangePos[1], bounds2);
        // Text size
        int width2 = bounds2.width();
        int height2 = bounds2.height();
        int offsetTop2 = (int) Math.abs(fontMetrics2.top) - Math.abs(bounds2.top);
        int offsetPx2__ = Math.abs(bounds2.left);
        // Ermittle Bounds der Position
        int[] location2 = new int[2];
        textView2.getLocationOnScreen(location2);
        int targetX2 = location2[0] - offsetX + (width2 / 2) + offsetPx2__ + offsetPx2_;
        int targetY2 = location2[1] - offsetY + offsetTop2 + (height2 / 2);

        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The icon stops toward the lower right of the letters, pulled back by 20% of
                // their width on both axes.
                int targetX_ = targetX + (width / 2) - (int) (width * 0.2f);
                int targetY_ = targetY + (height / 2) - (int) (width * 0.2f);

                PositionAnimation textAnimation = new PositionAnimation(iconView.getX(), targetX_, iconView.getY(), targetY_, 0f, false);
                textAnimation.setDuration(LONG_DURATION);
                textAnimation.setInterpolator(new FastOutSlowInInterpolator());
                iconView.startAnimation(textAnimation);

                boolean fillCircle = (overlayInner.getBackgroundOverlayColor() == ContextCompat.getColor(activity, ColorIds.overlayInitial));
                // expandiere Kreis um die Mitte des Wortes
                CircleAnimation screenAnimation = new CircleAnimation(overlayInner,
                        MODE_CIRCLE_IN,
                        targetX,
                        targetY,
                        Math.max((width / 2), (height / 2)),
                        fillCircle ? MODE_CIRCLE_IN : 0,
                        MODE_CIRCLE_IN);
                screenAnimation.setDuration(MID_DURATION);

                overlayView.startAnimation(screenAnimation);

                pendingRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (active)
                        {
                            // The icon ends one icon width left of the selection's centre, level
                            // with its bottom, tilted to 88 degrees.
                            int targetX__ = targetX2 - iconWidth;
                            int targetY__ = targetY2 + (height2 / 2);

                            PositionAnimation screenTextAnimation = new PositionAnimation(iconView.getX(),
                                    targetX__,
                                    iconView.getY(),
                                    targetY__, 88f, false);
                            screenTextAnimation.setDuration(LONG_DURATION);
                            screenTextAnimation.setInterpolator(new FastOutSlowInInterpolator());
                            iconView.startAnimation(screenTextAnimation);

                            // bounds holds the top-left of the selection's box; slot 5 set to 1
                            // makes showFirstHint open a circle from its centre.
                            bounds[0] = targetX2 - (width2 / 2);
                            bounds[1] = targetY2 - (height2 / 2);
                            bounds[2] = width2;
                            bounds[3] = height2;
                            bounds[4] = MODE_CIRCLE_OUT;
                            bounds[5] = MODE_CIRCLE_IN;
                            // Kreis um das Ziel
                            CircleAnimation targetAnimation = new CircleAnimation(overlayInner,
                                    MODE_CIRCLE_IN,
                                    targetX2,
                                    targetY2,
                                    Math.max((width2 / 2), (height2 / 2)),
                                    MODE_CIRCLE_IN - 1,
                                    MODE_CIRCLE_OUT);
                            // MODE_CIRCLE_IN - 1 is mode 0, so this circle grows from nothing,
                            // with colour flag 2.
                            targetAnimation.setDuration(MID_DURATION);

                            overlayView.startAnimation(targetAnimation);

                            if (!showHintBottom)
                            {
                                // Outside showHintBottom mode scene 5 is stored, so hint 5 is left
                                // out of later lists.
                                AppPreferences.setTutorialScene(activity, 5, true);
                            }

                            pendingRunnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (active)
                                    {
                                        if (listenerHolder != null && listenerHolder.listener != null)
                                        {
                                            listenerHolder.listener.onStep(form);
                                        }
                                    }
                                }
                            };

                            handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + showDelay);
                        }
                    }
                };

                if (handler == null)
                {
                    handler = new Handler();
                }

                handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + 600);
            }
        };

        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(pendingRunnable, 0);
    }

    /**
     * Hints 7 and 8: mode 7 circles the last character of the text in the TextView tagged form +
     * 100 and then marks the view tagged form + 400; mode 8 circles the first character and marks
     * the view tagged form + 500. The mark is drawn as shape 3 from the shadowCircle data, and
     * hintIndex then goes to the step listener.
     */
    public final void showRangeAnimation(int hintIndex, FormPosition data, int form, int mode, boolean showHintBottom)
    {
        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (active)
                {
                    TextView textView = (TextView) contentView.findViewWithTag(form + 100);

                    if (textView == null)
                    {
                        return;
                    }

                    String text = textView.getText().toString();
                    Rect textBounds = new Rect();
                    Paint textPaint = textView.getPaint();
                    int offsetToPosition = 0;
                    int posToLast = 1;

                    // Mode 7 measures the last character [length - 1, length); mode 8 keeps the
                    // first, [0, 1). For "abcd" mode 7 measures index 3.
                    if (mode == 7)
                    {
                        posToLast = text.length();
                        offsetToPosition = text.length() - 1;
                    }

                    // An empty text ends the step and stops the chain.
                    if (text.length() <= 0 || offsetToPosition < 0)
                    {
                        return;
                    }

                    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                    textPaint.getTextBounds(text, offsetToPosition, posToLast, textBounds); // Bounds des Textes ermitteln

                    int offsetPx2 = 0;

                    // Only mode 7 needs the width of the text before the character; the first
                    // character has none.
                    if (mode == 7)
                    {
                        Rect bounds2 = new Rect();
                        Paint textPaint2 = textView.getPaint();
                        textPaint2.getTextBounds(text, 0, offsetToPosition, bounds2);
                        float frontTextWidth = textPaint2.measureText(text, 0, offsetToPosition);
                        offsetPx2 = bounds2.width() + Math.abs(bounds2.left) + ((int) frontTextWidth - bounds2.width()) / 2;
                    }

                    int width = textBounds.width();
                    int height = textBounds.height();

                    int offsetPx_ = (int) Math.abs(fontMetrics.top) - Math.abs(textBounds.top);
                    int offsetPx__ = Math.abs(textBounds.left);

                    int[] location = new int[2];
                    textView.getLocationOnScreen(location);
                    // Mitte des markierten Zeichens
                    int halfWidth = width / 2;
                    int textX = location[0] + halfWidth + offsetPx__ + offsetPx2 - offsetX;
                    int halfHeight = height / 2;
                    int textY = location[1] - offsetY + offsetPx_ + halfHeight;

                    // Data for the letter constructor of CircleAnimation: target box x, y, width
                    // and height, the mode, a horizontal text extent, and the gap between the
                    // font's top and its ascent.
                    int[] shadowCircle = new int[7];

                    if (mode == 7)
                    {
                        View targetView = contentView.findViewWithTag(form + 400);

                        if (targetView != null)
                        {
                            lastX = targetView.getMeasuredWidth();
                            lastY = targetView.getMeasuredHeight();

                            int[] locT = new int[2];
                            targetView.getLocationOnScreen(locT);
                            targetX = locT[0] - offsetX;
                            targetY = locT[1] - offsetY;

                            shadowCircle[0] = targetX;
                            shadowCircle[1] = targetY;
                            shadowCircle[2] = lastX;
                            shadowCircle[3] = lastY;
                            String letter = data.getText();
                            // The extent is measured in the form + 300 view's paint up to the end
                            // of the text range, as advance width plus left bearing; the icon
                            // target is then moved 20 px right.
                            int lastPos = data.getTextRange()[1];

                            TextView textView2 = (TextView) contentView.findViewWithTag(form + 300);

                            Rect bounds2 = new Rect();
                            Paint textPaint2 = textView2.getPaint();
                            Paint.FontMetrics fontMetrics2 = textPaint2.getFontMetrics();

                            textPaint2.getTextBounds(letter, 0, lastPos, bounds2);
                            int offsetPx_x = (int) textPaint2.measureText(letter, 0, lastPos) + bounds2.left;
                            int offsetPx_y = (int) Math.abs(fontMetrics2.top) - (int) Math.abs(fontMetrics2.ascent);
                            int delta = 20;
                            targetX += (delta);

                            shadowCircle[4] = mode;
                            shadowCircle[5] = offsetPx_x;
                            shadowCircle[6] = offsetPx_y;
                        }
                    }
                    else if (mode == 8)
                    {
                        View targetView = contentView.findViewWithTag(form + 500);

                        if (targetView != null)
                        {
                            lastX = targetView.getMeasuredWidth();
                            lastY = targetView.getMeasuredHeight();

                            int[] locT = new int[2];
                            targetView.getLocationOnScreen(locT);
                            targetX = locT[0] - offsetX;
                            targetY = locT[1] - offsetY;

                            shadowCircle[0] = targetX;
                            shadowCircle[1] = targetY;
                            shadowCircle[2] = lastX;
                            shadowCircle[3] = lastY;
                            String letter = data.getText();
                            // Here the extent runs from the start of the text range to the end of
                            // the text, and the icon target moves to the target's right edge less
                            // that extent and 20 px: width 300 and extent 120 give a shift of 160.
                            int firstPos = data.getTextRange()[0];
                            int textLength = letter.length();

                            TextView textView2 = (TextView) contentView.findViewWithTag(form + 300);

                            Rect bounds2 = new Rect();
                            Paint textPaint2 = textView2.getPaint();
                            Paint.FontMetrics fontMetrics2 = textPaint2.getFontMetrics();

                            textPaint2.getTextBounds(letter, firstPos, textLength, bounds2);
                            int offsetPx_x = (int) textPaint2.measureText(letter, firstPos, textLength) + bounds2.left;
                            int offsetPx_y = (int) Math.abs(fontMetrics2.top) - (int) Math.abs(fontMetrics2.ascent);
                            int delta = 20;
                            targetX += (lastX - offsetPx_x - delta);

                            shadowCircle[4] = mode;
                            shadowCircle[5] = offsetPx_x;
                            shadowCircle[6] = offsetPx_y;
                        }
                    }

                    // lastX is a field, so this runs once any range target has been measured, in
                    // this call or an earlier one; otherwise nothing more is posted and the chain
                    // stops.
                    if (lastX != -1)
                    {
                        overlayInner.clearShapes();

                        // Starte Icon im Wort am Ende
                        PositionAnimation textAnimation = new PositionAnimation(iconView.getX(),
                                textX + halfWidth,
                                iconView.getY(),
                                textY + halfHeight, 0f, false);
                        // textX and textY are the character's centre, so the icon goes to its
                        // lower-right corner.
                        textAnimation.setDuration(LONG_DURATION);
                        textAnimation.setInterpolator(new FastOutSlowInInterpolator());
                        iconView.startAnimation(textAnimation);

                        boolean fillCircle = (overlayInner.getBackgroundOverlayColor() == ContextCompat.getColor(activity, ColorIds.overlayInitial));

                        // expandiere Kreis um das markierte Zeichen
                        CircleAnimation textScreenAnimation = new CircleAnimation(overlayInner,
                                MODE_CIRCLE_IN,
                                textX,
                                textY,
                                Math.min(width, height) + Math.min(width, height) / 2,
                                fillCircle ? MODE_CIRCLE_IN : 0,
                                MODE_CIRCLE_IN);
                        // The radius is 1.5 times the smaller side plus 10 px: a 20x30 character
                        // gives 40.
                        textScreenAnimation.setDuration(MID_DURATION);

                        // Animation starten
                        overlayView.startAnimation(textScreenAnimation);

                        pendingRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (active)
                                {
                                    // The icon ends 90% of its width left of the target x and one
                                    // target height below its top.
                                    int targetX_ = targetX - iconWidth + (int) (iconWidth * 0.1f);
                                    int targetY_ = targetY + lastY;

                                    PositionAnimation finaltextAnimation = new PositionAnimation(iconView.getX(),
                                            targetX_,
                                            iconView.getY(),
                                            targetY_, 88f, false);
                                    finaltextAnimation.setDuration(LONG_DURATION);
                                    finaltextAnimation.setInterpolator(new FastOutSlowInInterpolator());
                                    iconView.startAnimation(finaltextAnimation);

                                    // bounds takes the target box; slot 5 set to 1 makes
                                    // showFirstHint open a circle from its centre.
                                    bounds[0] = shadowCircle[0];
                                    bounds[1] = shadowCircle[1];
                                    bounds[2] = shadowCircle[2];
                                    bounds[3] = shadowCircle[3];
                                    bounds[4] = MODE_CIRCLE_OUT;
                                    bounds[5] = MODE_CIRCLE_IN;
                                    // Buchstaben-Markierung
                                    CircleAnimation targetAnimation = new CircleAnimation(overlayInner, 3, 0, 2, shadowCircle);
                                    // Shape 3 in mode 0 with colour flag 2 draws the letter mark
                                    // grown by the interpolated time; showRangeAnimation's mode is
                                    // the subType that picks its kind.
                                    targetAnimation.setDuration(MID_DURATION);

                                    overlayView.startAnimation(targetAnimation);

                                    if (!showHintBottom)
                                    {
                                        if (mode == 7)
                                        {
                                            AppPreferences.setTutorialScene(activity, 7, true);
                                        }
                                        else
                                        {
                                            AppPreferences.setTutorialScene(activity, 8, true);
                                        }

                                    }

                                    pendingRunnable = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (active)
                                            {
                                                if (listenerHolder != null && listenerHolder.listener != null)
                                                {
                                                    listenerHolder.listener.onStep(hintIndex);
                                                }
                                            }
                                        }
                                    };

                                    handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + showDelay);
                                }
                                else
                                {
                                    reset();
                                }
                            }
                        };

                        if (handler == null)
                        {
                            handler = new Handler();
                        }

                        handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + 600);
                    }
                }
                else
                {
                    reset();
                }
            }
        };

        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(pendingRunnable, 0);
    }

    /**
     * Hints 10 and 11: circles the view tagged form + 700, moves the icon to the view tagged form
     * + 800 and circles that, stores scene 10 or 11 outside showHintBottom mode, and passes
     * hintIndex to the step listener.
     */
    public final void showPairAnimation(int hintIndex, int form, int mode, boolean showHintBottom)
    {
        pendingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (active)
                {
                    View startView = contentView.findViewWithTag(form + 700);
                    View targetView = contentView.findViewWithTag(form + 800);

                    // Both views must be present; otherwise the stage ends and the chain stops.
                    if (startView == null || targetView == null)
                    {
                        return;
                    }

                    int startW = startView.getMeasuredWidth();
                    int startH = startView.getMeasuredHeight();

                    int[] pos = new int[2];
                    startView.getLocationOnScreen(pos);
                    int startX = pos[0] - offsetX;
                    int startY = pos[1] - offsetY;

                    int targetW = targetView.getMeasuredWidth();
                    int targetH = targetView.getMeasuredHeight();

                    int[] locT = new int[2];
                    targetView.getLocationOnScreen(locT);
                    int targetX = locT[0] - offsetX;
                    int targetY = locT[1] - offsetY;

                    // Icon to start
                    int staticX = startX + startW - (int) (startH * 0.2f);
                    // The icon stops inside the start view's lower-right corner, inset by 20% of
                    // the view's height on both axes.
                    int staticY = startY + startH - (int) (startH * 0.2f);
                    PositionAnimation targetPos = new PositionAnimation(iconView.getX(), staticX, iconView.getY(), staticY, 0f, false);
                    targetPos.setDuration(LONG_DURATION);
                    targetPos.setInterpolator(new FastOutSlowInInterpolator());
                    iconView.startAnimation(targetPos);

                    boolean fillCircle = (overlayInner.getBackgroundOverlayColor() == ContextCompat.getColor(activity, ColorIds.overlayInitial));
                    CircleAnimation pairAnimation = new CircleAnimation(overlayInner,
                            MODE_CIRCLE_IN,
                            startX + (startW / 2),
                            startY + (startH / 2),
                            Math.max((startW / 2), (startH / 2)),
                            fillCircle ? MODE_CIRCLE_IN : 0,
                            MODE_CIRCLE_IN);
                    pairAnimation.setDuration(MID_DURATION);

                    overlayView.startAnimation(pairAnimation);

                    pendingRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (active)
                            {
                                // As in the other steps, the icon's right edge lands 20% of its
                                // width past the target's left edge, just below it.
                                int targetX_ = targetX - iconWidth + (int) (iconWidth * 0.2f);
                                int targetY_ = targetY + targetH;

                                PositionAnimation finaltextAnimation = new PositionAnimation(iconView.getX(),
                                        targetX_,
                                        iconView.getY(),
                                        targetY_, 88f, false);
                                finaltextAnimation.setDuration(LONG_DURATION);
                                finaltextAnimation.setInterpolator(new FastOutSlowInInterpolator());
                                iconView.startAnimation(finaltextAnimation);

                                // Slot 5 set to 1 makes showFirstHint open a circle from the
                                // target's centre.
                                bounds[0] = targetX;
                                bounds[1] = targetY;
                                bounds[2] = targetW;
                                bounds[3] = targetH;
                                bounds[4] = MODE_CIRCLE_OUT;
                                bounds[5] = MODE_CIRCLE_IN;
                                // Grows from zero (mode 0) to half the target's larger side plus
                                // 10 px, with colour flag 2.
                                CircleAnimation targetAnimation = new CircleAnimation(overlayInner,
                                        MODE_CIRCLE_IN,
                                        targetX + (targetW / 2),
                                        targetY + (targetH / 2),
                                        Math.max((targetW / 2), (targetH / 2)),
                                        0,
                                        MODE_CIRCLE_OUT);
                                targetAnimation.setDuration(MID_DURATION);
                                overlayView.startAnimation(targetAnimation);

                                if (!showHintBottom)
                                {
                                    if (mode == 10)
                                    {
                                        AppPreferences.setTutorialScene(activity, 10, true);
                                    }
                                    else
                                    {
                                        AppPreferences.setTutorialScene(activity, 11, true);
                                    }
                                }

                                pendingRunnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (active)
                                        {
                                            if (listenerHolder != null && listenerHolder.listener != null)
                                            {
                                                listenerHolder.listener.onStep(hintIndex);
                                            }
                                        }
                                    }
                                };

                                handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + showDelay);
                            }
                            else
                            {
                                reset();
                            }
                        }

                    };

                    if (handler == null)
                    {
                        handler = new Handler();
                    }

                    handler.postDelayed(pendingRunnable, Math.max(LONG_DURATION, MID_DURATION) + 600);
                }
                else
                {
                    reset();
                }
            }
        };

        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(pendingRunnable, 0);
    }

    /**
     * Slides a window as long as the initial range across text and returns the first position
     * where it equals selectedLetter ignoring case, as [start, end). For "Abcabc" and "CA" the
     * windows "Ab" and "bc" miss and "ca" matches, giving [2, 4]. With no match the result stays
     * {0, 0}.
     */
    public final int[] findMatchingRange(String text, String selectedLetter, int[] initialRange)
    {
        int selectedLength = initialRange[1] - initialRange[0];
        int[] newRange = new int[2];

        for (int i = 0; i < text.length(); i++)
        {
            int newStart = i;
            int newEnd = i + selectedLength;

            // Prüfen, ob newEnd innerhalb des Textes liegt
            if (newEnd <= text.length())
            {
                String currentSubString = text.substring(newStart, newEnd);

                if (currentSubString.equalsIgnoreCase(selectedLetter))
                {
                    newRange[0] = newStart;
                    newRange[1] = newEnd;
                    break;
                }
            }
            else
            {
                // Ende des Textes erreicht: Anfang des Textes vergleichen
                String currentSubString = text.substring(0, selectedLength);

                if (currentSubString.equalsIgnoreCase(selectedLetter))
                {
                    newRange[0] = newStart;
                    newRange[1] = newEnd - 1;
                    break;
                }

            }
        }

        return newRange;
    }

    /**
     * Finds, in a display string whose parts are joined by '+', the span to highlight beside
     * selectedText, returned as [start, end] with an inclusive end. The selection and its adjacent
     * '+' are removed, '-' characters dropped, and the rest split at '+'. If the selection lies
     * before the first remaining part, the span runs from that part to the end of the last part;
     * otherwise it runs from the first part up to just before the selection. "ab+cd+ef" with "cd"
     * gives [0, 1]; "cd+ef" with "cd" gives [3, 4].
     */
    public final int[] findSpanRange(String textFullString, String selectedText)
    {
        String textInsertAlter;
        int textInsertAlterStart;
        int[] result = new int[2];

        if (textFullString.contains("+" + selectedText + "+"))
        {
            textInsertAlter = textFullString.replace("+" + selectedText + "+", "+");
            // Inside the string, both joining '+' signs give way to one, and the start points past
            // the first '+'.
            textInsertAlterStart = textFullString.indexOf("+" + selectedText + "+") + 1;
        }
        else if (textFullString.contains(selectedText + "+"))
        {
            textInsertAlter = textFullString.replace(selectedText + "+", "");
            // At the start of the string, the selection and its trailing '+' are removed.
            textInsertAlterStart = textFullString.indexOf(selectedText + "+");
        }
        else if (textFullString.contains("+" + selectedText))
        {
            textInsertAlter = textFullString.replace("+" + selectedText, "");
            // At the end of the string, the leading '+' and the selection are removed; the start
            // is the selection's own index.
            textInsertAlterStart = textFullString.indexOf("+" + selectedText) + 1;
        }
        else
        {
            // Kein "+" am Text, Text überall entfernen
            textInsertAlter = textFullString.replace(selectedText, "");
            textInsertAlterStart = textFullString.indexOf(selectedText);
        }

        // Entferne das Zeichen "-", falls noetig
        textInsertAlter = textInsertAlter.replaceAll("-", "");

        // Am "+" trennen
        String[] segments2 = textInsertAlter.split("\\+");

        // Finde Anfang des verbleibenden Texts 0
        result[0] = textFullString.indexOf(segments2[0]);

        if (textInsertAlterStart < result[0])
        {
            // Finde das Ende des  verbleibenden Text (neue Position + Text Last Wort)
            result[1] = textFullString.lastIndexOf(segments2[segments2.length - 1]) + (segments2[segments2.length - 1].length()) - 1;
        }
        else
        {
            result[1] = textInsertAlterStart;

            // A '+' before the selection makes the end step back over it to the last character of
            // the previous part: in "ab+cd+ef" start 3 becomes 1.
            if (textInsertAlterStart > 0 && textFullString.charAt(textInsertAlterStart - 1) == '+')
            {
                result[1] = textInsertAlterStart - 2;
            }

        }

        return result;
    }

    /**
     * Top of the window's visible display frame, or 0; init() and the start runnable store a
     * positive value in offsetY.
     */
    public final int computeStatusBarHeight(ViewGroup decorView)
    {
        Rect r_ = new Rect();
        decorView.getWindowVisibleDisplayFrame(r_);

        if (r_.top > 0)
        {
            return r_.top;
        }
        else
        {
            return 0;
        }

    }

    /**
     * Left of the visible display frame of the activity's own window, or 0; used as offsetX.
     */
    public final int computeLeftInset()
    {
        Rect r_ = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r_);

        if (r_.left > 0)
        {
            return r_.left;
        }
        else
        {
            return 0;
        }

    }

    /**
     * Puts the same listener in both holder slots; showFirstHint calls the primary one.
     */
    public void setActionListener(OnActionListener listener)
    {
        getDualListeners().primaryListener = listener;
        getDualListeners().secondaryListener = listener;
    }

    /**
     * Creates the holder on first use and returns that same holder afterwards.
     */
    public DualListenerHolder getDualListeners()
    {
        if (dualListeners != null)
        {
            return dualListeners;
        }

        dualListeners = new DualListenerHolder();

        return dualListeners;
    }

    /**
     * Replaces the single step listener; showHintChain installs its own, so a listener set from
     * outside is replaced when a chain starts.
     */
    public void setStepListener(OnStepListener listener)
    {
        getListenerHolder().listener = listener;
    }

    /**
     * Creates the holder on first use and returns that same holder afterwards.
     */
    public ListenerHolder getListenerHolder()
    {
        if (listenerHolder != null)
        {
            return listenerHolder;
        }

        listenerHolder = new ListenerHolder();

        return listenerHolder;
    }

    /**
     * Ends the tutorial: clears active so queued stages do nothing, cancels the current stage,
     * slides the bar out and removes the bar container and the overlay with its icons. The fields
     * keep their view references, and only init() sets active again.
     */
    public final void reset()
    {
        active = false;

        if (handler != null && pendingRunnable != null)
        {
            handler.removeCallbacks(pendingRunnable);
            // With the handler set to null, the next post creates a fresh one.
            handler = null;
            pendingRunnable = null;
        }

        if (handler2 != null && runnable2 != null)
        {
            handler2.removeCallbacks(runnable2);
            handler2 = null;
            runnable2 = null;
        }

        if (contentView != null && hintLayout != null)
        {
            View dismissBar = hintLayout.findViewById(ResourceIds.tutorialBar);

            // A bar slides up by its height over 500 ms and its container is removed when the
            // slide ends; without a bar the container goes at once.
            if (dismissBar != null)
            {
                int[] attrs = new int[]{android.R.attr.actionBarSize};
                TypedArray ta = activity.obtainStyledAttributes(ResourceIdsQuaternary.tutorialStyle, attrs);
                float actionBarHeightDp = ta.getDimensionPixelSize(0, 0);
                ta.recycle();

                dismissBar.animate()
                        .translationY(-actionBarHeightDp)
                        .setDuration(500L)
                        .start();

                Handler h_ = new Handler();
                Runnable run_ = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        contentView.removeView(hintLayout);
                    }
                };

                h_.postDelayed(run_, 500L);
            }
            else
            {
                contentView.removeView(hintLayout);
            }

        }

        if (contentView != null && overlayView != null)
        {
            // removeAllViews drops the icons and the inner layer, so a later instance finds none
            // by tag and builds them anew.
            overlayView.removeAllViews();
            contentView.removeView(overlayView);
        }

    }

    /**
     * The screen went to the background: the pending stages are cancelled, the overlay stays.
     */
    public final void pause()
    {
        // The handler, the runnable and active are kept, and nothing in this class posts the
        // removed stage again, so the chain does not continue on its own.
        if (handler != null && pendingRunnable != null)
        {
            handler.removeCallbacks(pendingRunnable);
        }

        if (handler2 != null && runnable2 != null)
        {
            handler2.removeCallbacks(runnable2);
        }
    }

    /**
     * Afterwards showHintChain returns at once.
     */
    public void clearSelfRef()
    {
        if (selfRef != null)
        {
            selfRef = null;
        }

    }

    /**
     * Full shutdown: reset(), then clearing selfRef so that no new chain starts.
     */
    public void dismiss()
    {
        reset();
        clearSelfRef();
    }

    /**
     * Two listener slots; only primaryListener is called in this class.
     */
    public static class DualListenerHolder
    {
        public OnActionListener primaryListener;
        public OnActionListener secondaryListener;
    }

    /**
     * Single slot that every text-hint step reads before calling onStep.
     */
    public static class ListenerHolder
    {
        public OnStepListener listener;
    }

    /**
     * Moves the pointer icon from a start to an end point and turns it toward endRotation, writing
     * position and rotation straight to iconView on each frame. The animation is started on
     * iconView only for its frame callbacks and leaves the Transformation unchanged.
     */
    public class PositionAnimation extends Animation
    {
        public float startX, endX, startY, endY;
        public boolean fadeOut;
        public float startRotation = 0f;
        public float endRotation;
        public float baseY = 0f;

        public PositionAnimation(float sX, float eX, float sY, float eY, float eR, boolean fO)
        {
            startX = sX;
            endX = eX;
            startY = sY;
            endY = eY;
            endRotation = eR;
            fadeOut = fO;
            // Rotation starts from wherever the previous move left the icon, so a move with end
            // rotation 0 after an 88 degree one turns it back upright.
            startRotation = iconView.getRotation();
            baseY = iconView.getY();
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Linear interpolation between start and end by the interpolated time.
            float newX = startX + ((endX - startX) * interpolatedTime);
            float newY = startY + ((endY - startY) * interpolatedTime);

            // Gives the same value as the line above, computed from the end point.
            if (endX < startX)
            {
                newX = endX + ((startX - endX) * (1.0f - interpolatedTime));
            }

            if (endY < startY)
            {
                newY = endY + ((startY - endY) * (1.0f - interpolatedTime));
            }

            // An axis is moved only when its start or end is positive, so a move from 0 to 0
            // leaves that axis alone.
            if (startX > 0 || endX > 0)
            {
                iconView.animate()
                        .x(newX)
                        .setDuration(0)
                        .start();
            }

            if (startY > 0 || endY > 0)
            {
                iconView.animate()
                        .y(newY)
                        .setDuration(0)
                        .start();
            }

            // Rotation runs between 15% and 80% of the time; 1.5384616 is 1 / 0.65, so at 0.475
            // progress is 0.5 and a turn from 0 to 88 degrees stands at 44. Outside this window
            // the rotation keeps its last value.
            if (interpolatedTime >= 0.15f && interpolatedTime <= 0.8f)
            {
                // Sanfte Rotation von startRotation auf endRotation
                float rotationProgress = (interpolatedTime - 0.15f) * 1.5384616f; // Normalisieren von 0.15f-0.8f auf 0-1

                // Both branches give startRotation + (endRotation - startRotation) * progress.
                if (startRotation <= endRotation)
                {
                    float currentRotation = startRotation + ((endRotation - startRotation) * rotationProgress);
                    iconView.setRotation(currentRotation);
                }
                else
                {
                    float currentRotation = endRotation + ((startRotation - endRotation) * (1.0f - rotationProgress));
                    iconView.setRotation(currentRotation);
                }

            }

            // During the first 15% the icon shrinks from 1.0 to 0.85 and sinks by up to one icon
            // width below baseY; from 80% on it grows from 0.8 to 1.0 while rising again.
            // 6.6666665 is 1 / 0.15.
            if (fadeOut)
            {

                if (interpolatedTime <= 0.15f)
                {
                    // Skalieren von 1.0f auf 0.85f
                    float progress = interpolatedTime * 6.6666665f;
                    float scale = 1.0f - 0.15f * progress;
                    iconView.setScaleX(scale);
                    iconView.setScaleY(scale);

                    // Um die Icon-Breite absenken
                    iconView.animate()
                            .y(baseY + (iconWidth * progress))
                            .setDuration(0)
                            .start();
                    return;
                }

                if (interpolatedTime >= 0.8f)
                {
                    // Skalieren von 0.8f aus zurück
                    float progress = (interpolatedTime - 0.8f) * 6.6666665f;
                    float scale = 0.15f * progress + 0.8f;
                    iconView.setScaleX(scale);
                    iconView.setScaleY(scale);

                    // Zurück zur Ausgangshöhe
                    iconView.animate()
                            .y(baseY + (iconWidth * (1.0f - progress)))
                            .setDuration(0)
                            .start();
                }

            }

        }
    }

    /**
     * Draws one highlight on the inner layer, recomputed on each frame from the interpolated time:
     * shapeType 1 is a circle, 2 a rectangle, 3 a letter mark. Mode 0 grows the shape from
     * nothing, mode 1 closes a circle in from beyond the farthest corner, mode 2 opens a circle or
     * rectangle out over the screen. It is started on overlayView only for its frame callbacks,
     * and it dims the layer when the first highlight begins.
     */
    public class CircleAnimation extends Animation
    {
        public int shapeType;
        public int colorFlag;
        public int centerX, centerY, maxRadius;
        public int left, top, right, bottom;
        public int mode, subType, extraA, extraB;
        public int width, height;
        public int radius;
        public FavoriteRef overlay;

        // Konstruktor für runden Kreis
        public CircleAnimation(FavoriteRef overlay, int shapeType, int centerX, int centerY, int maxRadius, int mode, int colorFlag)
        {
            this.overlay = overlay;
            this.shapeType = shapeType;
            this.centerX = centerX;
            this.centerY = centerY;
            // The extra 10 px keeps the circle clear of the marked box.
            this.maxRadius = maxRadius + 10;
            this.mode = mode;
            this.colorFlag = colorFlag;
            // Weit und tief genug, um Bildschirm-Ecke zu erreichen
            int dx = Math.max(screenWidth - centerX, screenWidth - (screenWidth - centerX));
            int dy = Math.max(screenHeight - centerY, screenHeight - (screenHeight - centerY));
            radius = Math.round((float)Math.sqrt((double)(dx * dx + dy * dy)));
            int w_ = (int) Math.sqrt((double) (dx * 2) + (dy * 2));
        }

        // Konstruktor für Rechteck
        public CircleAnimation(FavoriteRef overlay, int shapeType, int centerX, int centerY, int width, int height, int mode, int colorFlag)
        {
            this.overlay = overlay;
            this.shapeType = shapeType;
            // The box moves 5 px up and left and grows by 10 px, a 5 px margin on each side; the
            // radius below uses the unpadded position.
            this.centerX = centerX - 5;
            this.centerY = centerY - 5;
            this.width = width + 10;
            this.height = height + 10;
            this.mode = mode;
            this.colorFlag = colorFlag;
            // Weit und tief genug, um Bildschirm-Ecke zu erreichen
            int dx = Math.max(screenWidth - centerX, screenWidth - (screenWidth - centerX));
            int dy = Math.max(screenHeight - centerY, screenHeight - (screenHeight - centerY));
            radius = Math.round((float)Math.sqrt((double)(dx * dx + dy * dy)));
        }

        // Konstruktor für Buchstaben
        public CircleAnimation(FavoriteRef overlay, int shapeType, int mode, int colorFlag, int[] shadowCircle)
        {
            // centerX and centerY are not set by this constructor and stay 0, so radius becomes
            // the screen diagonal; shape 3 is drawn only in mode 0, which does not read it.
            this.overlay = overlay;
            this.shapeType = shapeType;
            this.mode = mode;
            this.colorFlag = colorFlag;
            this.left = shadowCircle[0];
            this.top = shadowCircle[1];
            this.right = shadowCircle[2];
            this.bottom = shadowCircle[3];
            this.subType = shadowCircle[4];
            this.extraA = shadowCircle[5];
            this.extraB = shadowCircle[6];
            // Weit und tief genug, um Bildschirm-Ecke zu erreichen
            int dx = Math.max(screenWidth - centerX, screenWidth - (screenWidth - centerX));
            int dy = Math.max(screenHeight - centerY, screenHeight - (screenHeight - centerY));
            radius = Math.round((float)Math.sqrt((double)(dx * dx + dy * dy)));
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t)
        {
            int curRadius;

            switch (mode)
            {
                case 0:
                    // The radius goes from 0 to maxRadius; the rectangle's width grows from 0
                    // while its height is full from the start.
                    curRadius = Math.round(maxRadius * interpolatedTime);

                    if (shapeType == 1)
                    {
                        overlay.drawCircle(colorFlag, new CircleEffect(centerX, centerY, curRadius));
                    }
                    else if (shapeType == 2)
                    {
                        overlay.drawRect(colorFlag, new RectEffect(centerX, centerY, (int) (width * interpolatedTime), height));
                    }
                    else if (shapeType == 3)
                    {
                        // The mark's length is twice the letterMarkWidth integer resource;
                        // showRangeAnimation passes its mode as subType, so hints 7 and 8 take the
                        // two branches.
                        float textLetterLength = activity.getResources().getInteger(IntegerRes.letterMarkWidth) * 2f;

                        if (subType == 7)
                        {
                            overlay.drawEndLetter(colorFlag, new LetterEffectA(textLetterLength, left, top, right, bottom, extraA, extraB, interpolatedTime));
                        }
                        else
                        {
                            overlay.drawStartLetter(colorFlag, new LetterEffectB(textLetterLength, left, top, right, bottom, extraA, extraB, interpolatedTime));
                        }
                    }

                    break;
                case 1:
                    // The radius falls from radius + maxRadius to maxRadius, closing in on the
                    // target: with radius 1998 and maxRadius 60 it starts at 2058. The rectangle
                    // grows its width just as in mode 0.
                    curRadius = Math.round(radius * (1.0f - interpolatedTime) + maxRadius);

                    if (shapeType == 1)
                    {
                        overlay.drawCircle(colorFlag, new CircleEffect(centerX, centerY, curRadius));
                    }
                    else if (shapeType == 2)
                    {
                        overlay.drawRect(colorFlag, new RectEffect(centerX, centerY, (int) (width * interpolatedTime), height));
                    }

                    break;
                case 2:
                    // The radius grows from maxRadius to maxRadius + radius, enough to uncover the
                    // farthest corner by the end.
                    curRadius = Math.round(radius * interpolatedTime) + maxRadius;

                    if (shapeType == 1)
                    {
                        overlay.drawCircle(colorFlag, new CircleEffect(centerX, centerY, curRadius));
                    }
                    else if (shapeType == 2)
                    {
                        // The values move linearly from the padded box at time 0 to (0, 0,
                        // screenWidth, screenHeight) at time 1: at half time a box at x 200 is
                        // drawn from x 100.
                        int curLeft = centerX - (int) (centerX * interpolatedTime);
                        int curTop = centerY - (int) (centerY * interpolatedTime);
                        int curRight = (int) ((screenWidth - width) * interpolatedTime) + width;
                        int curBottom = (int) ((screenHeight - height) * interpolatedTime) + height;

                        // Rechteck bis auf den ganzen Bildschirm ausdehnen
                        overlay.drawRect(colorFlag, new RectEffect(curLeft, curTop, curRight, curBottom));
                    }

                    break;
                default:
                    break;
            }

            // In the first 10% of the first highlight the layer switches from its initial to its
            // dim colour; the steps compare against the initial colour to tell whether any
            // highlight has run.
            if (interpolatedTime < 0.1f)
            {
                // Ändere die Farbe
                if (overlay.getBackgroundOverlayColor() == ContextCompat.getColor(activity, ColorIds.overlayInitial))
                {
                    overlay.setBackgroundOverlayColor(ContextCompat.getColor(activity, ColorIds.overlayDim));
                }

            }

            // Requests a redraw so the updated shape is drawn on the next frame.
            overlay.postInvalidate();
        }

    }

}
