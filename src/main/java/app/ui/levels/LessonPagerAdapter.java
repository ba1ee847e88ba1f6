/*
 * A ViewPager2 adapter showing up to two LessonFragment pages for one course: type 2 (lesson) and
 * type 3 (review). Which pages exist depends on the descriptors found when the adapter is built.
 * createFragment keeps one instance per type and returns it again on later calls. releaseFragments
 * removes both through the FragmentManager and clears the cache.
 */
package app.ui.levels;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.ui.levelpicker.LessonFragment;

import com.norvotix.utils.AppUtils;

public class LessonPagerAdapter extends FragmentStateAdapter {
    private final Integer courseId;
    private final FragmentManager fragmentManager;
    private LessonFragment lessonFragment;
    private LessonFragment reviewFragment;

    private Integer pageType;
    /**
     * Ranges from 0 to 2. pageType is set only when it is exactly 1; with 0 pages it stays null,
     * but createFragment is not called then.
     */
    private Integer pageCount = 0;


    public LessonPagerAdapter(FragmentActivity host, FragmentManager fragmentManager, Integer courseId, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.courseId = courseId;
        this.fragmentManager = fragmentManager;

        boolean hasLesson = AppUtils.hasDescriptorForApplication(host, 2, courseId);
        boolean hasReview = AppUtils.hasDescriptorForApplication(host, 3, courseId);

        if (hasLesson) {
            pageCount += 1;
        }

        if (hasReview) {
            pageCount += 1;
        }

        // For example, a course with only a review descriptor gets pageCount 1 and pageType 3.
        if (pageCount == 1) {
            if (hasLesson) {
                pageType = 2;
            } else {
                pageType = 3;
            }
        }
    }


    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // With a single page the position is ignored and the page type decides the fragment.
        if (pageCount == 1) {
            if (pageType == 2) {
                if (lessonFragment == null) {
                    lessonFragment = LessonFragment.newInstance(courseId, 2);
                }
                return lessonFragment;
            } else {
                if (reviewFragment == null) {
                    reviewFragment = LessonFragment.newInstance(courseId, 3);
                }
                return reviewFragment;
            }
        } else {
            // With two pages, position 0 is the lesson (type 2) and position 1 is the review (type
            // 3).
            if (position == 1) {
                if (reviewFragment == null) {
                    reviewFragment = LessonFragment.newInstance(courseId, 3);
                }
                return reviewFragment;
            } else {
                if (lessonFragment == null) {
                    lessonFragment = LessonFragment.newInstance(courseId, 2);
                }
                return lessonFragment;
            }
        }
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    /**
     * Removes each cached fragment and clears its field, so the next createFragment call builds a
     * new instance.
     */
    public void releaseFragments() {
        removeFragment(lessonFragment);
        lessonFragment = null;

        removeFragment(reviewFragment);
        reviewFragment = null;
    }


    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                // This commit is allowed even after the host has saved its state. Any exception
                // from the transaction is swallowed.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }
}
