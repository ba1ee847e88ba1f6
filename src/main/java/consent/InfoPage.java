package consent;

import com.norvotix.dutch.R;

/** What the consent covers; its answer goes on like the agreement. */
public class InfoPage extends ChildPage {
    @Override public int getTitleRes() { return R.string.consent_info_title; }
    @Override public int getTextRes() { return R.string.consent_info_text; }
    @Override public int getPositiveRes() { return R.string.consent_agree; }
    @Override public int getNegativeRes() { return 0; }
}
