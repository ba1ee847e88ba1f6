/*
 * Shows one slide of an intro slider, with a title and icon on the product_tab_fragment layout.
 * The constructor stores both in the arguments bundle, which the framework keeps when it
 * re-creates the fragment.
 */
package app.store.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.dutch.R;

/**
 * One slide of the intro slider (app.store.ProductTabAdapter): a feature's icon and title. Both go
 * into the arguments, so a slide the framework creates again keeps them.
 */
public class ProductTabFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_ICON = "icon";

    /**
     * Needed by the framework to re-create the fragment; the arguments set earlier are restored
     * along with it.
     */
    public ProductTabFragment() {
    }

    public ProductTabFragment(String title, int iconRes) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_ICON, iconRes);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ((TextView) view.findViewById(R.id.productTabTitle)).setText(args.getString(ARG_TITLE));
            // 0 marks no icon, and the layout's own image is then left as it is.
            int icon = args.getInt(ARG_ICON, 0);
            if (icon != 0) {
                ((ImageView) view.findViewById(R.id.productTabIcon)).setImageResource(icon);
            }
        }
    }
}
