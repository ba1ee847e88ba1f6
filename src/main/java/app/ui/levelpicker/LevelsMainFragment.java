/*
 * Shows a two-page level picker in a ViewPager2. Its header has two tabs whose slider weight, text
 * color and scale follow the pager, or a single fixed tab when only one of the two level kinds
 * exists for the chosen level. Arguments from newInstance are read in onViewCreated, which also
 * records the displayed language and theme values. onDestroyView compares those values again to
 * decide whether courses must be reloaded, adjusts stored level states and restores the host's
 * menus. Closing goes through finishWithResult, reached from the back button, the back key or
 * closeLevels.
 */
package app.ui.levelpicker;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import app.media.TouchFadeListener;
import app.res2.AnimIds;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.ui.levels.LessonPagerAdapter;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.billing.SubscriptionManager;
import events.ListEvent;

public class LevelsMainFragment extends Fragment {

    /**
     * Scale range for the two tab titles: the selected title reaches maxScale and the other
     * shrinks to minScale.
     */
    public final float maxScale = 1.18f;
    public final float minScale = 1.0f;

    public String savedLanguage;
    public String savedTheme;
    public LessonPagerAdapter adapter;
    public ViewPager2 pager;

    /**
     * Tab text colors are loaded in onCreateView, which runs before onViewCreated, so both are set
     * by the time the header is colored.
     */
    public int colorActive, colorInactive;

    public boolean openBottomMenu;
    public Integer levelId;
    public Integer levelPage;
    public Boolean showCourses;

    /**
     * levelId and levelPage are unboxed when stored, so the Bundle holds ints; onViewCreated reads
     * each one back only if its key is present.
     */
    public static LevelsMainFragment newInstance(Integer levelId, Integer levelPage, boolean openBottomMenu, boolean showCourses) {
        LevelsMainFragment fragment = new LevelsMainFragment();
        Bundle args = new Bundle();
        args.putBoolean("openBottomMenu", openBottomMenu);
        args.putInt("levels_main_arg_1", levelId);
        args.putInt("levels_main_arg_2", levelPage);
        args.putBoolean("levels_main_arg_3", showCourses);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tells the courses_main_fragment, if present, that levels were closed, then asks AppUtils to
     * switch to the fragment tagged courses_all_list_fragment. When the host is a wpActivity, it
     * sets result code 888 if showCourses is true and then calls closeLevels on that activity.
     */
    private void finishWithResult() {
        if (getActivity() != null) {
            Fragment coursesFragment = getActivity().getSupportFragmentManager()
                    .findFragmentByTag("courses_main_fragment");
            if (coursesFragment != null) {
                ((ImageBatch) coursesFragment).onLevelsClosed();
            }

            Fragment coursesList = getActivity().getSupportFragmentManager()
                    .findFragmentByTag("courses_all_list_fragment");
            AppUtils.replaceFragment(getActivity(), coursesList);
        }

        if (getActivity() instanceof wpActivity) {
            if (showCourses)
                getActivity().setResult(888);

            ((wpActivity) getActivity()).closeLevels();
        }
    }

    public final void showCoursesFragment() {
        // Skipped when the host is a SplashActivity. The list fragment is added to
        // courses_container rather than replacing its content, with enter and exit animations
        // chosen by the current text direction.
        if (getActivity() != null && !(getActivity() instanceof SplashActivity)) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AppUtils.isRtlLanguage(getContext()) ? AnimIds.enter_rtl : AnimIds.enter_ltr,
                    AppUtils.isRtlLanguage(getContext()) ? AnimIds.exit_rtl : AnimIds.exit_ltr);
            Fragment courses = new LevelsListFragment();
            transaction.add(ResourceIds.courses_container, courses, null);
            transaction.commit();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are forwarded to MainActivity only while no courses_main_fragment
        // is attached; otherwise only the superclass handles them.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("courses_main_fragment") == null) {
            ((MainActivity) getActivity()).onLevelsConfigurationChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsPrimary.fragment_levels_main, container, false);
        // Layout direction follows AppUtils.isSpecialLanguage for the stored language id rather
        // than the locale, so the picker is right-to-left exactly when that check is true.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Colors are loaded only when an activity is attached; otherwise both stay 0.
        if (getActivity() != null) {
            colorActive = androidx.core.content.ContextCompat.getColor(getActivity(), ColorIds.tab_active);
            colorInactive = androidx.core.content.ContextCompat.getColor(getActivity(), ColorIds.tab_inactive);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Level states are adjusted only while the host activity stays alive. For each of level
        // kinds 2 and 3 that has progress, the default level's state is read with the premium flag
        // and changed from 1 to 2; any other state is left as it is.
        if (getActivity() != null && !getActivity().isFinishing()) {
            GameProgress gp = new GameProgress(getActivity());
            int courseAppType = new CompletedCourses(getActivity()).getCourseAppType();
            boolean hasLevelProgress = gp.hasProgress(courseAppType, 2, 1);
            boolean isPremium = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));

            if (hasLevelProgress) {
                int lesson = AppUtils.getDefaultLevelId(getActivity(), 2);

                int nextLesson = gp.getLevelState(courseAppType,
                        2,
                        1,
                        lesson,
                        isPremium);

                if (nextLesson == 1) {
                    gp.setLevelState(courseAppType,
                            2,
                            1,
                            lesson, 2);
                }
            }

            if (gp.hasProgress(courseAppType, 3, 1)) {
                int lesson = AppUtils.getDefaultLevelId(getActivity(), 3);

                int nextLesson = gp.getLevelState(courseAppType,
                        3,
                        1,
                        lesson,
                        isPremium);

                if (nextLesson == 1) {
                    gp.setLevelState(courseAppType,
                            3,
                            1,
                            lesson, 2);
                }
            }
        }


        // The bottom menu is shown and refreshed only when the fragment was opened with
        // openBottomMenu and the context is a MainActivity.
        if (openBottomMenu && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showBottomMenu();
            ((MainActivity) getContext()).refreshBottomMenu();
        }
        // Language and theme were captured in onViewCreated. If either changed, the courses
        // fragment is reloaded when it exists; otherwise a ListEvent(1) goes through org.greenrobot.eventbus.EventBus.
        if (!savedLanguage.equals(AppUtils.getDisplayValue(getActivity(), 2)) || !savedTheme.equals(AppUtils.getDisplayValue(getActivity(), 3))) {
            if (getContext() != null) {
                Fragment coursesFragment = ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportFragmentManager()
                        .findFragmentByTag("courses_main_fragment");
                if (coursesFragment != null) {
                    ((ImageBatch) coursesFragment).reloadCourses();
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ListEvent(1));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ListEvent(1));
            }
        }

        // The courses menu is requested last, after the reload check, when showCourses is true and
        // the context is a MainActivity.
        if (showCourses && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showCoursesMenu();
        }

        // The adapter releases its child fragments and the reference is cleared before the
        // superclass tears down the view; onViewCreated builds a new adapter if the view is
        // created again.
        adapter.releaseFragments();
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and focused for its key listener to receive the back
            // key. Only ACTION_UP is handled, so one press closes the picker once, and the event
            // is consumed.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    finishWithResult();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null)
            return;

        Bundle args = getArguments();
        if (args != null) {
            // openBottomMenu defaults to false, while levelId, levelPage and showCourses keep
            // their previous values when their keys are absent.
            openBottomMenu = args.getBoolean("openBottomMenu", false);

            if (args.containsKey("levels_main_arg_1")) {
                levelId = args.getInt("levels_main_arg_1");
            }
            if (args.containsKey("levels_main_arg_2")) {
                levelPage = args.getInt("levels_main_arg_2");
            }
            if (args.containsKey("levels_main_arg_3")) {
                showCourses = args.getBoolean("levels_main_arg_3");
            }
        }

        pager = view.findViewById(ResourceIds.levels_pager);
        pager.setOffscreenPageLimit(2);

        // The adapter is given the view's lifecycle rather than the fragment's, which pairs with
        // its release in onDestroyView.
        adapter = new LessonPagerAdapter(getActivity(), getChildFragmentManager(), levelId, getViewLifecycleOwner().getLifecycle());
        pager.setAdapter(adapter);

        savedLanguage = AppUtils.getDisplayValue(getActivity(), 2);
        savedTheme = AppUtils.getDisplayValue(getActivity(), 3);

        RelativeLayout coursePicker = view.findViewById(ResourceIds.course_picker);
        coursePicker.setVisibility(View.VISIBLE);

        // Course selector click event
        new TouchFadeListener(coursePicker, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View touchedView) {
                showCoursesFragment();
                return false;
            }
        });

        RelativeLayout backButton = view.findViewById(ResourceIds.back_button);
        backButton.setOnClickListener(v -> finishWithResult());

        final LinearLayout sliderIn = view.findViewById(ResourceIds.slider_in);
        final LinearLayout sliderOut = view.findViewById(ResourceIds.slider_out);

        final TextViewCustom level = view.findViewById(ResourceIds.level_title);
        final TextViewCustom category = view.findViewById(ResourceIds.category_title);
        View levelLayout = view.findViewById(ResourceIds.level_tab);
        View categoryLayout = view.findViewById(ResourceIds.category_tab);

        // Checks whether the chosen level has a descriptor for kind 2 and for kind 3. Both true
        // gives the two-tab pager header; otherwise a single tab is shown.
        boolean isFirstLangLevel = AppUtils.hasDescriptorForApplication(getActivity(), 2, levelId);
        boolean isSecondLangLevel = AppUtils.hasDescriptorForApplication(getActivity(), 3, levelId);

        if (isFirstLangLevel && isSecondLangLevel) {
            new TouchFadeListener(levelLayout, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View touchedView) {
                    getPager(LevelsMainFragment.this).setCurrentItem(0, true);
                    return false;
                }
            });

            new TouchFadeListener(categoryLayout, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View touchedView) {
                    getPager(LevelsMainFragment.this).setCurrentItem(1, true);
                    return false;
                }
            });

            // A levelPage of 2 opens the first page and any other value opens the second. On page
            // 1 the slider weight is 1, the level title gets colorInactive at scale 1.0 and the
            // category title gets colorActive at scale 1.18; page 0 gives the reverse.
            int page = levelPage == 2 ? 0 : 1;
            pager.setCurrentItem(page, false);

            LinearLayout.LayoutParams paramsIn = (LinearLayout.LayoutParams) sliderIn.getLayoutParams();
            paramsIn.weight = page;
            sliderIn.setLayoutParams(paramsIn);

            sliderOut.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.slider_background));

            level.setTextColor(androidx.core.graphics.ColorUtils.blendARGB(colorInactive, colorActive, 1 - page));
            category.setTextColor(androidx.core.graphics.ColorUtils.blendARGB(colorInactive, colorActive, page));

            float dif = page * (maxScale - minScale);
            level.setScaleX(maxScale - dif);
            level.setScaleY(maxScale - dif);

            category.setScaleX(minScale + dif);
            category.setScaleY(minScale + dif);

            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (getActivity() != null) {
                        // Header transition
                        if (positionOffset > 0f) {
                            // An offset of exactly 0 is skipped, so a settled page keeps the last
                            // values written. Halfway between the pages, at offset 0.5, the slider
                            // weight is 0.5, both titles get an even color blend and dif is 0.09,
                            // so both titles scale to 1.09.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sliderIn.getLayoutParams();
                            params.weight = positionOffset;
                            sliderIn.setLayoutParams(params);

                            sliderOut.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.slider_background));

                            level.setTextColor(androidx.core.graphics.ColorUtils.blendARGB(getColorInactive(LevelsMainFragment.this),
                                    getColorActive(LevelsMainFragment.this), 1 - positionOffset));
                            category.setTextColor(androidx.core.graphics.ColorUtils.blendARGB(getColorInactive(LevelsMainFragment.this),
                                    getColorActive(LevelsMainFragment.this), positionOffset));

                            float dif = positionOffset * (maxScale - minScale);
                            level.setScaleX(maxScale - dif);
                            level.setScaleY(maxScale - dif);

                            category.setScaleX(minScale + dif);
                            category.setScaleY(minScale + dif);
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Update fonts based on current page
                    level.setTypeface(position == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    category.setTypeface(position == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                }
            });
        } else {
            // In the single-tab layout, the available tab takes weight 2 and the other collapses
            // to zero height and weight, and sliderOut also gets weight 2. No page change callback
            // is registered, so the header stays fixed.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) levelLayout.getLayoutParams();
            if (isFirstLangLevel) {
                params.weight = 2;
            } else {
                params.height = 0;
                params.weight = 0;
            }
            levelLayout.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) categoryLayout.getLayoutParams();
            if (isFirstLangLevel) {
                params.height = 0;
                params.weight = 0;
            } else {
                params.weight = 2;
            }
            categoryLayout.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) sliderOut.getLayoutParams();
            params.weight = 2;
            sliderOut.setLayoutParams(params);

            if (isFirstLangLevel) {
                level.setTextColor(colorActive);
            } else {
                category.setTextColor(colorActive);
            }

            (isFirstLangLevel ? level : category).setTypeface(Typeface.DEFAULT_BOLD);
            sliderOut.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableIds.slider_background));
        }
    }

    /**
     * Static accessors expose this fragment's colors, pager and actions to callers holding an
     * instance, such as the anonymous listeners in onViewCreated.
     */
    public static int getColorActive(LevelsMainFragment levelsMainFragment) {
        return levelsMainFragment.colorActive;
    }

    public static int getColorInactive(LevelsMainFragment levelsMainFragment) {
        return levelsMainFragment.colorInactive;
    }

    public static ViewPager2 getPager(LevelsMainFragment levelsMainFragment) {
        return levelsMainFragment.pager;
    }

    /**
     * Delegates to showCoursesFragment, so the SplashActivity check still applies.
     */
    public static void openCoursesFromOverlay(LevelsMainFragment levelsMainFragment) {
        levelsMainFragment.showCoursesFragment();
    }

    /**
     * Delegates to finishWithResult, so the picker closes exactly as it does from the back button.
     */
    public static void closeLevels(LevelsMainFragment levelsMainFragment) {
        levelsMainFragment.finishWithResult();
    }
}
