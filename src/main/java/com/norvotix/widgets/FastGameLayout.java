/*
 * Builds a collapsible panel: the constructor inflates fast_game_layout into this
 * ConstraintLayout, and the first size change records the full measured height of expandableView.
 * toggle animates that child between 1px and the recorded height, fading it and turning expandIcon
 * as it goes, while collapse and expand jump straight to the end states. The expanded flag may be
 * set before layout, and onSizeChanged then applies it once the height is known.
 */
package com.norvotix.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvotix.dutch.R;

public class FastGameLayout extends ConstraintLayout {

    /**
     * Full height of expandableView, captured once in onSizeChanged; while it is 0, expand only
     * stores the flag and changes no view.
     */
    public int expandedHeight = 0;
    public boolean expanded = false;

    public FastGameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public final void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        addView(inflater.inflate(R.layout.fast_game_layout, this, false));

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Measures only while no height is recorded, so later size changes, such as those caused
        // by collapsing, leave the recorded full height alone.
        if(expandedHeight == 0) {
            View expandableView = findViewById(R.id.expandableView);

            expandedHeight = expandableView.getMeasuredHeight();

            // Replays an expand that was requested before the height was known.
            if(expanded) {
                expand();
            }
        }

    }

    public boolean toggle() {
        View toggleView = findViewById(R.id.expandIcon);
        View expandableView = findViewById(R.id.expandableView);
        final int height = expandableView.getMeasuredHeight();
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) expandableView.getLayoutParams();

        // An open view shrinks to 1px, a closed one grows back to its measured full height
        ValueAnimator anim = ValueAnimator.ofInt(height, height > 1 ? 1 : expandedHeight);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                // The fraction of full height drives both the fade and the icon turn: with
                // expandedHeight 400 and val 200, factor is 0.5, alpha is 0.5 and the icon sits at
                // 90 degrees; full height gives rotation 0, and 1px gives nearly 180.
                float factor = val / (float) getExpandedHeight(FastGameLayout.this);
                layoutParams.height = val;
                expandableView.setLayoutParams(layoutParams);
                expandableView.setAlpha(factor);
                toggleView.setRotation(180 * (1 - factor));
            }
        });
        anim.start();

        // The flag flips as soon as the animation starts, not when it ends, and the returned value
        // is the new state.
        expanded = !expanded;

        return expanded;
    }

    public static int getExpandedHeight(FastGameLayout inst) {
        return inst.expandedHeight;
    }

    public void collapse() {
        expanded = false;
        View toggleView = findViewById(R.id.expandIcon);
        View expandableView = findViewById(R.id.expandableView);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) expandableView.getLayoutParams();

        // Height 0 here rather than toggle's 1px; toggle still treats it as closed because it only
        // checks height > 1, and it animates from 0 up to expandedHeight.
        layoutParams.height = 0;
        expandableView.setLayoutParams(layoutParams);
        expandableView.setAlpha(0);
        toggleView.setRotation(180);
    }

    public void expand() {
        expanded = true;

        if (expandedHeight > 0) {
            View toggleView = findViewById(R.id.expandIcon);
            View expandableView = findViewById(R.id.expandableView);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) expandableView.getLayoutParams();

            layoutParams.height = expandedHeight;
            expandableView.setLayoutParams(layoutParams);
            expandableView.setAlpha(1);
            toggleView.setRotation(0);
        }
    }


}
