/*
 * Interpolator that produces a damped oscillation, 1 − e^(−t/decay)·cos(frequency·t). It returns 0
 * at input 0 and settles toward 1, overshooting wherever the cosine term is negative.
 */
package app.media;

import android.view.animation.Interpolator;

public class DecayInterpolator implements Interpolator {
    public double decay;
    public double frequency;

    public DecayInterpolator(double decay, double frequency) {
        this.decay = decay;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float input) {
        return (float) (-1 * Math.pow(Math.E, -input / decay) * Math.cos(frequency * input) + 1);
    }
}
