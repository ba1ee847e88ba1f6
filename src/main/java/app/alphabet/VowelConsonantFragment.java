/*
 * Runs a vowel-or-consonant quiz page for the session's current item. setupViews loads and plays
 * the item's two SVG layers, marks the correct button, and sets touch filters on the two answer
 * buttons and on the next and hint buttons. Each answer path checks the shared active flag and
 * clears it after a correct or revealed answer, so later taps change nothing. onViewCreated runs
 * setup inside a performance trace, and onDestroyView releases the SVG view.
 */
package app.alphabet;

import com.google.firebase.perf.FirebasePerformance;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.svg.CustomSvgView;
import com.google.firebase.perf.metrics.Trace;

import app.lesson.PhonicsRepository;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.media.IntValue;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.res2.ViewIds;

public class VowelConsonantFragment extends PagerHost {
    /**
     * Kept as a field so onDestroyView can release it; it stays null if setupViews returned before
     * finding the view.
     */
    public CustomSvgView svgView;

    public void setupViews(View root, boolean restored) {
        if (getContext() == null) return;

        final PhonicsRepository repository = new PhonicsRepository();

        svgView = root.findViewById(ViewIds.svg_view);
        View nextBtn = root.findViewById(ViewIds.next_button);
        View vowelBtn = root.findViewById(ViewIds.vowel_button);
        View consonantBtn = root.findViewById(ViewIds.consonant_button);
        View hintBtn = root.findViewById(ViewIds.hint_button);
        TextView titleTxt = root.findViewById(ViewIds.title_text);
        TextView subtitleTxt = root.findViewById(ViewIds.subtitle_text);

        // Load the two SVG layers of the current item
        svgView.setSvgLayers(
                repository.loadSvgLayer(getContext(), session.getCurrentItem().getId(), "c"),
                repository.loadSvgLayer(getContext(), session.getCurrentItem().getId(), "s")
        );
        svgView.play();

        if (!restored) {
            // Skipped on restore, so obtain with 1000L runs only when the page is first created;
            // the hint button later calls obtain for the same id with 0L.
            counters.obtain(session.getCurrentItem().getId(), 1000L);
        }

        // Tag the correct answer button
        View correctBtn = session.getCurrentItem().getType().equalsIgnoreCase("vowel") ? vowelBtn : consonantBtn;
        // correctBtn is also captured by the next button's filter below, which gives it the
        // correct background when the answer is revealed.
        correctBtn.setTag("alphabet_correct_btn");

        // Wire up answer buttons
        bindChoiceButton(vowelBtn, session.getCurrentItem().getType(), "vowel");
        // The item type is compared case-insensitively with each button's key. An item typed
        // "Vowel" is correct on the vowel button and wrong on the consonant button, which matches
        // only a type equal to "cons".
        bindChoiceButton(consonantBtn, session.getCurrentItem().getType(), "cons");

        titleTxt.setText(getResources().getString(StringIds.vowel_consonant_title));
        subtitleTxt.setText(getResources().getString(StringIds.vowel_consonant_subtitle));

        // Mark the button of the correct type
        if (session.getCurrentItem().getType().equalsIgnoreCase("vowel")) {
            setButtonState(vowelBtn, true);
        } else {
            setButtonState(consonantBtn, true);
        }

        // Next button
        new TouchFadeListener(nextBtn, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // Reveals the answer only while the page is active and canAnswer() allows it.
                // Result 2 is recorded here, against 1 for a correct tap, and active is cleared so
                // neither this button nor the answer buttons act again.
                if (active && canAnswer()) {
                    setButtonBackground(correctBtn, DrawableIds.choice_background, DrawableIds.choice_correct_background, false);
                    recordResult(session.getCurrentItem().getId(), 2);
                    reportEvent(128);
                    active = false;
                }
                return false;
            }
        });

        // Hint button
        new TouchFadeListener(hintBtn, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new IntValue(1));

                TextView hintCountTxt = root.findViewById(ViewIds.hint_count_text);
                // Reads the item's current counter value, with 0L as the argument, and flashes the
                // hint count text between its normal and flash colours using that value.
                long value = counters.obtain(session.getCurrentItem().getId(), 0L).getValue();
                AppUtils.flashTextColor(getContext(), hintCountTxt,
                        ColorIds.hint_count_color, ColorIds.hint_count_flash_color, value);
                return false;
            }
        });
    }

    /**
     * languageChoice is the item's type and correctChoice is the key this button stands for. While
     * active, a match shows the correct background, records result 1, reports event 128 and clears
     * active. A mismatch shows the wrong background and calls handleWrong but leaves active set,
     * so the user can try again.
     */
    public final void bindChoiceButton(View button, String languageChoice, String correctChoice) {
        new TouchFadeListener(button, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                if (active) {
                    if (languageChoice.equalsIgnoreCase(correctChoice)) {
                        setButtonBackground(button, DrawableIds.choice_background, DrawableIds.choice_correct_background, false);
                        recordResult(session.getCurrentItem().getId(), 1);
                        reportEvent(128);
                        active = false;
                    } else {
                        setButtonBackground(button, DrawableIds.choice_background, DrawableIds.choice_wrong_background, false);
                        handleWrong(session.getCurrentItem().getId());
                    }
                }
                return false;
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragment_vowel_consonant, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Started before super, so the measured time covers the base class setup and this page's
        // binding; it is stopped even when arguments are missing.
        Trace trace = FirebasePerformance.startTrace("AbcVowelConsonant");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null && getArguments() != null) {
            // A non-null saved state marks a restore, which skips the first-time counter call in
            // setupViews.
            setupViews(view, savedInstanceState != null);
            itemBinder.bind(getContext(), view, session.getCurrentItem());
        }
        trace.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_alphabet_vowel_consonant");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when setupViews returned early, so this check keeps onDestroyView from failing.
        if (svgView != null) svgView.release();
    }
}
