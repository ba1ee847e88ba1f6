/*
 * Builds matching lists of tab titles and icon resources and creates one product tab fragment per
 * position from them. When no free option is available, an extra first tab is added at the front
 * of both lists, giving seven tabs instead of six.
 */
package app.store;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.res.DrawableRes;
import app.res.StringRes;
import app.store.common.ProductTabFragment;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class ProductTabAdapter extends FragmentStateAdapter {

    public final ArrayList titles;
    public final ArrayList iconResIds;

    public ProductTabAdapter(FragmentActivity fa) {
        super(fa);

        boolean haveFreeOption = AppUtils.hasFreeOption(fa);

        titles = new ArrayList();

        // This add and the matching icon add below must stay paired, or titles and icons shift out
        // of step.
        if (!haveFreeOption)
            titles.add(fa.getString(StringRes.firstItemLabel));

        titles.add(fa.getString(StringRes.item6000, "6000"));
        titles.add(fa.getString(StringRes.item5000, "5000"));
        titles.add(fa.getString(StringRes.item30, "30+"));
        titles.add(fa.getString(StringRes.itemThird));
        titles.add(fa.getString(StringRes.itemFourth));
        titles.add(fa.getString(StringRes.itemFifth));

        iconResIds = new ArrayList();

        if (!haveFreeOption)
            iconResIds.add(DrawableRes.firstItemIcon);

        iconResIds.add(DrawableRes.item6000Icon);
        iconResIds.add(DrawableRes.item5000Icon);
        iconResIds.add(DrawableRes.item30Icon);
        iconResIds.add(DrawableRes.itemThirdIcon);
        iconResIds.add(DrawableRes.itemFourthIcon);
        iconResIds.add(DrawableRes.itemFifthIcon);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public Fragment createFragment(int position) {
        // The same position indexes both lists, so they must stay the same length.
        return new ProductTabFragment((String) titles.get(position), (int) iconResIds.get(position));
    }
}
