/*
 * Binds editable rows for a list of InputItem objects, writes every keystroke back into its item
 * and then notifies an optional listener. Text rows (type 1) show a title and value, expand on tap
 * and carry two fields mapped to inputOne and inputTwo. Other rows have one field mapped to
 * inputTwo and a button that plays the item's sound. Each field's keyboard action moves focus to
 * the next row's field, scrolling the RecyclerView first when that row has no holder, and on the
 * last row it hides the keyboard. A weak map of watchers lets a rebind detach the watcher left by
 * the item the view showed before.
 */
package app.adapters2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.WeakHashMap;

import app.media.SoundEffectPlayer;
import app.media.TouchFadeListener;
import app.models.InputItem;
import app.report.ReportManager;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.viewholders.InputViewHolder;

public class InputFieldAdapter extends RecyclerView.Adapter {

    /**
     * Called after every edit in any field, once the item has been updated.
     */
    public interface OnTextChangedListener {
        void onChanged();
    }

    public final int mode;
    public final LayoutInflater inflater;

    public final ArrayList<InputItem> items;

    public final SoundEffectPlayer player;
    /**
     * Passed to ReportManager when a text row expands.
     */
    public final NestedScrollView scrollView;
    /**
     * Used to find, or scroll to, the next row's holder when focus moves on.
     */
    public final RecyclerView recyclerView;
    public OnTextChangedListener listener;
    /**
     * Remembers the single watcher this adapter attached to each field; weak keys let dropped
     * views be collected.
     */
    private final WeakHashMap<TextView, TextWatcher> watchers = new WeakHashMap<>();
    public InputFieldAdapter(Context context, int mode, ArrayList<InputItem> items, NestedScrollView scrollView, RecyclerView recyclerView) {
        this.mode = mode;
        this.items = items;
        this.scrollView = scrollView;
        this.inflater = LayoutInflater.from(context);
        this.player = new SoundEffectPlayer(context);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 gets the text layout, and every other type gets the audio layout.
        return items.get(position).type;
    }

    /**
     * Returns the live list, so edits made in the fields are visible to the caller.
     */
    public ArrayList<InputItem> getItems() {
        return items;
    }

    @Override
    public InputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resLayout = (viewType == 1 ? ResourceIdsPrimary.inputTextItem : ResourceIdsPrimary.inputAudioItem);

        View view = inflater.inflate(resLayout, parent, false);
        return new InputViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((InputViewHolder) holder, position);
    }

    public void bindItem(InputViewHolder holder, int position) {
        // Uses the holder's current position; the callbacks below also read it when the event
        // fires instead of capturing position.
        InputItem item = items.get(holder.getBindingAdapterPosition());

        if (item.type == 1) {
            holder.titleView.setText(item.title);

            if (item.isPhonetic()) {
                holder.valueView.setText("/" + item.value + "/");
            } else {
                holder.valueView.setText(item.value);
            }

            // On tap the row grows to its content and the second field is expanded inside
            // scrollView, with twice the first field's measured height passed as its size; the
            // first field's action is then recomputed and becomes Done only on the last row when
            // the second field is not visible.
            new TouchFadeListener(holder.rootView).setClickListener(new TouchFadeListener.ClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManager reportManager = new ReportManager();
                    reportManager.expandViewToContent(holder.rootView);

                    reportManager.expandView(holder.secondaryInput, (holder.inputView.getMeasuredHeight() * 2), scrollView);

                    holder.inputView.setImeOptions(holder.getBindingAdapterPosition() == items.size() - 1
                                                       && (holder.secondaryInput != null && holder.secondaryInput.getVisibility() != View.VISIBLE) ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
                }
            });

            // The old watcher is removed before setText so the text being loaded is not written
            // into the item this view showed before and does not fire the listener; the new
            // watcher is added after setText for the same reason.
            clearWatcher(holder.inputView);
            holder.inputView.setText(item.inputOne);
            keepWatcher(holder.inputView, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    item.inputOne = s.toString();

                    if (listener != null) {
                        listener.onChanged();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Text rows need a second field in their layout, since it is used here without a null
            // check.
            clearWatcher(holder.secondaryInput);
            holder.secondaryInput.setText(item.inputTwo);
            keepWatcher(holder.secondaryInput, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    item.inputTwo = s.toString();

                    if (listener != null) {
                        listener.onChanged();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {
            // The button plays this item's default sound for the current mode; the step is skipped
            // when the layout has no such button.
            if (holder.clearButton != null) {
                new TouchFadeListener(holder.clearButton).setClickListener(new TouchFadeListener.ClickListener() {
                    @Override
                    public void onClick(View v) {
                        player.playWithDefaultId(mode, item.id, 1.0f);
                    }
                });
            }

            // Audio rows keep their single field's text in inputTwo, not in inputOne.
            clearWatcher(holder.inputView);
            holder.inputView.setText(item.inputTwo);
            keepWatcher(holder.inputView, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    item.inputTwo = s.toString();

                    if (listener != null) {
                        listener.onChanged();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        if (holder.inputView != null) {
            int actionId = EditorInfo.IME_ACTION_NEXT;

            // The last row gets Done and every other row gets Next; a tap on a text row may later
            // replace this.
            if (holder.getBindingAdapterPosition() == items.size() - 1) {
                actionId = EditorInfo.IME_ACTION_DONE;
            } else if (holder.getBindingAdapterPosition() == items.size() - 1 &&
                    holder.secondaryInput != null && holder.secondaryInput.getVisibility() != View.VISIBLE) {
                actionId = EditorInfo.IME_ACTION_DONE;
            }

            holder.inputView.setImeOptions(actionId);
            // Forces plain text input without the multi-line flag, so the Enter key triggers the
            // editor action.
            holder.inputView.setInputType(InputType.TYPE_CLASS_TEXT);

            holder.inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Looks up the row's holder again after a scroll and focuses its field if the row
                // is now laid out; if it is still absent, nothing happens.
                public final void focusItemAt(int pos) {
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(pos);

                    if (vh != null) {
                        AppCompatEditText target = vh.itemView.findViewById(ResourceIds.inputField);
                        if (target != null) {
                            target.requestFocus();
                        }
                    }
                }

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handles both the Next action and a hardware Enter key-down; other actions
                    // and key-up events return false and are left to default handling.
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                        // A visible second field takes the focus before moving to the next row
                        if (holder.secondaryInput != null && holder.secondaryInput.getVisibility() == View.VISIBLE) {
                            holder.secondaryInput.requestFocus();
                            // Returning false leaves the action unconsumed, so the system's
                            // default handling still runs after focus moves.
                            return false;
                        }

                        int currentPos = holder.getBindingAdapterPosition();
                        int nextPos = currentPos + 1;

                        if (nextPos < items.size()) {
                            // A holder exists only while the next row is laid out; otherwise the
                            // list scrolls to it and the focus request is posted so it runs after
                            // that scroll.
                            RecyclerView.ViewHolder nextVH = recyclerView.findViewHolderForAdapterPosition(nextPos);

                            if (nextVH != null) {
                                // The field is found by ResourceIds.inputField, so the main field
                                // in every row layout must use that id.
                                AppCompatEditText nextInput = nextVH.itemView.findViewById(ResourceIds.inputField);

                                if (nextInput != null) {
                                    nextInput.requestFocus();
                                }
                            } else {
                                recyclerView.scrollToPosition(nextPos);

                                recyclerView.post(() -> focusItemAt(nextPos));
                            }
                        } else {
                            // On the last row the keyboard is hidden and focus cleared, but only
                            // when the input service is available.
                            InputMethodManager imm = (InputMethodManager) holder.inputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (imm != null) {
                                imm.hideSoftInputFromWindow(holder.inputView.getWindowToken(), 0);
                                holder.inputView.clearFocus();
                            }
                        }
                        // Consuming the event stops the default Next handling from moving focus a
                        // second time.
                        return true;
                    }
                    return false;
                }
            });
        }

        if (holder.secondaryInput != null) {
            // The second field shows Done only on the last row, whatever its visibility.
            holder.secondaryInput.setImeOptions(holder.getBindingAdapterPosition() == items.size() - 1 ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
            holder.secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT);

            holder.secondaryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public final void focusItemAt(int pos) {
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(pos);

                    if (vh != null) {
                        EditText target = vh.itemView.findViewById(ResourceIds.inputField);
                        if (target != null) {
                            target.requestFocus();
                        }
                    }
                }

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                        // Unlike the first field, this field always passes focus on to the next
                        // row.
                        int currentPos = holder.getBindingAdapterPosition();
                        int nextPos = currentPos + 1;

                        if (nextPos < items.size()) {
                            RecyclerView.ViewHolder nextVH = recyclerView.findViewHolderForAdapterPosition(nextPos);

                            if (nextVH != null) {
                                EditText nextInput = nextVH.itemView.findViewById(ResourceIds.inputField);
                                if (nextInput != null) {
                                    nextInput.requestFocus();
                                }
                            } else {
                                recyclerView.scrollToPosition(nextPos);

                                recyclerView.post(() -> focusItemAt(nextPos));
                            }
                        } else {
                            InputMethodManager imm = (InputMethodManager) holder.secondaryInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (imm != null) {
                                imm.hideSoftInputFromWindow(holder.secondaryInput.getWindowToken(), 0);
                                holder.secondaryInput.clearFocus();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void clearWatcher(TextView view) {
        // Detaches and forgets the watcher this adapter put on the view, if any; watchers added
        // elsewhere stay attached.
        TextWatcher old = watchers.remove(view);
        if (old != null) {
            view.removeTextChangedListener(old);
        }
    }

    private void keepWatcher(TextView view, TextWatcher watcher) {
        // Adds the watcher and records it so the next bind of the same view can remove it; without
        // a clearWatcher call first, the view would keep both watchers.
        view.addTextChangedListener(watcher);
        watchers.put(view, watcher);
    }

    public void setListener(OnTextChangedListener listener) {
        // Replaces any earlier listener; with null, notifications stop, because every watcher
        // checks for it.
        this.listener = listener;
    }
}
