package consent;

import com.norvotix.dutch.R;

/** The consent question: agree and go on, or read more (the info page). */
public class ProgressPage extends ChildPage {
    @Override public int getTitleRes() { return R.string.consent_title; }
    @Override public int getTextRes() { return R.string.consent_text; }
    @Override public int getPositiveRes() { return R.string.consent_agree; }
    @Override public int getNegativeRes() { return R.string.consent_more_info; }
}
