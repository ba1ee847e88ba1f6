/*
 * Shows HintSection items as RecyclerView rows whose layout is chosen by each section's view type:
 * 1 is a header, 2 a four-option row, and any other type a three-option row. Binding fills each
 * option slot from the section's HintOption list and formats numbers with
 * AppUtils.formatWithSeparator using a space. It also sets each checked state and attaches tap
 * handlers that pass the view type and the tapped HintOption to OnItemClickListener. The last
 * row's footer gets a 90 dp bottom margin, and every other row's footer gets none.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import compat.ColorUtils;
import hints.HintOption;
import hints.HintSection;
import holders.PhraseViewHolder;
import app.media.TouchFadeListener;

public class PhraseAdapter extends RecyclerView.Adapter<PhraseViewHolder> {

    public final Context context;
    /**
     * Holds HintSection objects; the list is shared with the caller, not copied.
     */
    public final ArrayList items;
    public LayoutInflater inflater;
    public OnItemClickListener listener;


    public interface OnItemClickListener {
        void onItemClick(int viewType, HintOption option);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public PhraseAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;

        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    @Override
    public int getItemCount() {
        // With a null context the inflater is never created, so reporting zero items keeps
        // onCreateViewHolder from being called.
        if (context != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The cast assumes every item is a HintSection; the returned type selects both the layout
        // in onCreateViewHolder and the branch in onBindViewHolder.
        HintSection model = (HintSection) items.get(position);
        return model.getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull PhraseViewHolder holder, @SuppressLint("RecyclerView") int pos) {
        final HintSection section = (HintSection) items.get(holder.getBindingAdapterPosition());
        // Recomputed from the holder's current position so the branch matches the section just
        // read.
        final int viewType = getItemViewType(holder.getBindingAdapterPosition());

        // Types other than 1, 2, 4 and 5 match no case, so only the footer margin below is set for
        // them, although onCreateViewHolder gives them the three-option layout.
        switch (viewType) {
            case 1: {
                // The header's divider gets a TouchFadeListener whose filter calls no listener, so
                // taps on the divider reach no callback.
                new TouchFadeListener(holder.divider, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        return false;
                    }
                });
                break;
            }

            // Types 4 and 5 share the three-option layout and binding. At most three hints are
            // shown. Rows beyond the hint count are cleared, and extra hints are ignored.
            case 4:
            case 5: {
                ArrayList<HintOption> hints = section.getHints();

                holder.icon.setImageResource(section.getIconRes());
                holder.title.setText(section.getTitle());
                holder.subtitle.setText(section.getSubtitle());

                // Example: a section with two hints fills label0/value0 and label1/value1 from
                // getNumberA and getNumberB, and leaves slot 2 empty and unchecked so a reused
                // holder shows no previous third option.
                if (hints.size() > 0) {
                    holder.label0.setText(AppUtils.formatWithSeparator(hints.get(0).getNumberA(), ' '));
                    holder.value0.setText(AppUtils.formatWithSeparator(hints.get(0).getNumberB(), ' '));
                    holder.check0.setChecked(hints.get(0).isSelected());
                } else {
                    holder.label0.setText("");
                    holder.value0.setText("");
                    holder.check0.setChecked(false);
                }

                if (hints.size() > 1) {
                    holder.label1.setText(AppUtils.formatWithSeparator(hints.get(1).getNumberA(), ' '));
                    holder.value1.setText(AppUtils.formatWithSeparator(hints.get(1).getNumberB(), ' '));
                    holder.check1.setChecked(hints.get(1).isSelected());
                } else {
                    holder.label1.setText("");
                    holder.value1.setText("");
                    holder.check1.setChecked(false);
                }

                if (hints.size() > 2) {
                    holder.label2.setText(AppUtils.formatWithSeparator(hints.get(2).getNumberA(), ' '));
                    holder.value2.setText(AppUtils.formatWithSeparator(hints.get(2).getNumberB(), ' '));
                    holder.check2.setChecked(hints.get(2).isSelected());
                } else {
                    holder.label2.setText("");
                    holder.value2.setText("");
                    holder.check2.setChecked(false);
                }

                // All three option backgrounds use the same section colour, resolved through
                // ColorUtils from the section's colour resource.
                holder.background0.setBackgroundColor(ColorUtils.getColor(context, section.getColorRes()));
                holder.background1.setBackgroundColor(ColorUtils.getColor(context, section.getColorRes()));
                holder.background2.setBackgroundColor(ColorUtils.getColor(context, section.getColorRes()));

                // Each handler reads section.getHints() again at tap time and checks its size, so
                // a list that shrank after binding produces no callback instead of an index error.
                new TouchFadeListener(holder.row0, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        if (listener != null && section.getHints().size() > 0) {
                            listener.onItemClick(viewType, section.getHints().get(0));
                        }
                        return false;
                    }
                });

                new TouchFadeListener(holder.row1, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        if (listener != null && section.getHints().size() > 1) {
                            listener.onItemClick(viewType, section.getHints().get(1));
                        }
                        return false;
                    }
                });

                new TouchFadeListener(holder.row2, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        if (listener != null && section.getHints().size() > 2) {
                            listener.onItemClick(viewType, section.getHints().get(2));
                        }
                        return false;
                    }
                });

                break;
            }

            // Four-option rows show getNumberC, getNumberD and the hint text. Each slot is also
            // guarded by a null check on its view, so a layout without some slot views is bound
            // only where views exist.
            case 2: {
                ArrayList<HintOption> hints = section.getHints();
                // Example: with three hints, slots 0 to 2 are filled and slot 3 is skipped because
                // hints.size() > 3 is false.
                if (hints.size() > 0 && holder.primary0 != null) {
                    holder.primary0.setText(AppUtils.formatWithSeparator(hints.get(0).getNumberC(), ' '));
                    holder.secondary0.setText(AppUtils.formatWithSeparator(hints.get(0).getNumberD(), ' '));
                    holder.label0.setText(hints.get(0).getText());
                    holder.check0.setChecked(hints.get(0).isSelected());
                }

                if (hints.size() > 1 && holder.primary1 != null) {
                    holder.primary1.setText(AppUtils.formatWithSeparator(hints.get(1).getNumberC(), ' '));
                    holder.secondary1.setText(AppUtils.formatWithSeparator(hints.get(1).getNumberD(), ' '));
                    holder.label1.setText(hints.get(1).getText());
                    holder.check1.setChecked(hints.get(1).isSelected());
                }

                if (hints.size() > 2 && holder.primary2 != null) {
                    holder.primary2.setText(AppUtils.formatWithSeparator(hints.get(2).getNumberC(), ' '));
                    holder.secondary2.setText(AppUtils.formatWithSeparator(hints.get(2).getNumberD(), ' '));
                    holder.label2.setText(hints.get(2).getText());
                    holder.check2.setChecked(hints.get(2).isSelected());
                }

                if (hints.size() > 3 && holder.primary3 != null) {
                    holder.primary3.setText(AppUtils.formatWithSeparator(hints.get(3).getNumberC(), ' '));
                    holder.secondary3.setText(AppUtils.formatWithSeparator(hints.get(3).getNumberD(), ' '));
                    holder.label3.setText(hints.get(3).getText());
                    holder.check3.setChecked(hints.get(3).isSelected());
                }

                // Handlers attach only to rows that exist in the layout, and as with types 4 and 5
                // the hint count is checked again at tap time.
                if (holder.row0 != null) {
                    new TouchFadeListener(holder.row0, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View view) {
                            if (listener != null && section.getHints().size() > 0) {
                                listener.onItemClick(viewType, section.getHints().get(0));
                            }
                            return false;
                        }
                    });
                }

                if (holder.row1 != null) {
                    new TouchFadeListener(holder.row1, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View view) {
                            if (listener != null && section.getHints().size() > 1) {
                                listener.onItemClick(viewType, section.getHints().get(1));
                            }
                            return false;
                        }
                    });
                }

                if (holder.row2 != null) {
                    new TouchFadeListener(holder.row2, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View view) {
                            if (listener != null && section.getHints().size() > 2) {
                                listener.onItemClick(viewType, section.getHints().get(2));
                            }
                            return false;
                        }
                    });
                }

                if (holder.row3 != null) {
                    new TouchFadeListener(holder.row3, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View view) {
                            if (listener != null && section.getHints().size() > 3) {
                                listener.onItemClick(viewType, section.getHints().get(3));
                            }
                            return false;
                        }
                    });
                }

                break;
            }
        }

        // The last row gets extra bottom space
        if (holder.getBindingAdapterPosition() == items.size() - 1) {
            // Layouts without a listFooter view skip the margin step entirely.
            View footer = holder.itemView.findViewById(ResourceIds.listFooter);
            if (footer != null) {
                // The cast requires the footer to sit in a ConstraintLayout. Both branches set the
                // margin explicitly, so a holder reused at another position gains or loses the 90
                // dp as needed.
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) footer.getLayoutParams();
                params.setMargins(0, 0, 0, AppUtils.dpToPx(90));
            }
        } else {
            View footer = holder.itemView.findViewById(ResourceIds.listFooter);
            if (footer != null) {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) footer.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
            }
        }
    }

    @NonNull
    @Override
    public PhraseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Type 1 inflates the header, type 2 the four-option item, and every other type, including
        // 4 and 5, the three-option item; PhraseViewHolder also receives the type.
        if (type == 1) {
            View itemLoading = inflater.inflate(ResourceIdsPrimary.hintHeaderItem, parent, false);
            return new PhraseViewHolder(itemLoading, type);
        } else if (type == 2) {
            View normal = inflater.inflate(ResourceIdsPrimary.hintFourOptionsItem, parent, false);
            return new PhraseViewHolder(normal, type);
        } else {
            View normal = inflater.inflate(ResourceIdsPrimary.hintThreeOptionsItem, parent, false);
            return new PhraseViewHolder(normal, type);
        }
    }

}
