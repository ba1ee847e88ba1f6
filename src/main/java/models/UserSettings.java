package models;

import android.content.Context;

import com.norvotix.utils.AppPreferences;

import java.io.Serializable;

/**
 * The learner's settings of the current course, as AppPreferences stores them under short keys:
 * so sound, sr speech rate, ir/lr word and phrase speech rates, go daily goal, ch child mode,
 * iq image quality, la learn articles, js just listen, sm stress marks, tr transliteration,
 * kb keyboard, dp data privacy, sf show favourites, rs review sound, t reminder time (hour, minute),
 * dm dark mode, cg category.
 */
public class UserSettings implements Serializable {

    public int so = 1;
    public float sr = 0.6F;
    public float ir = 1.0F;
    public float lr = 1.0F;
    public int go = 1;
    public int ch;
    public int iq = 1;
    public int la = 1;
    public int js;
    public int sm;
    public int tr = 1;
    public int kb;
    public int dp;
    public int sf;
    public int rs = 1;
    public int[] times = new int[]{-1, -1};
    public int dm = -1;
    public int cg;

    public UserSettings() {
    }

    public UserSettings(int so, float sr, float ir, float lr, int go, int ch, int iq, int la, int js, int sm,
                        int tr, int kb, int dp, int sf, int rs, int[] times, int dm, int cg) {
        this.so = so;
        this.sr = sr;
        this.ir = ir;
        this.lr = lr;
        this.go = go;
        this.ch = ch;
        this.iq = iq;
        this.la = la;
        this.js = js;
        this.sm = sm;
        this.tr = tr;
        this.kb = kb;
        this.dp = dp;
        this.sf = sf;
        this.rs = rs;
        this.times = times;
        this.dm = dm;
        this.cg = cg;
    }
}
