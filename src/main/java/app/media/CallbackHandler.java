/*
 * A Handler that forwards every message it handles to a MessageCallback kept in a HandlerHolder,
 * which setCallback creates on first use. Until setCallback is called the holder is null and
 * handleMessage drops messages, and the boolean returned by onMessage is ignored.
 */
package app.media;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Generic Handler that delegates incoming messages to a MessageCallback.
 */
public class CallbackHandler extends Handler {

    public interface MessageCallback {
        boolean onMessage(Message msg);
    }

    public static class HandlerHolder {
        public MessageCallback callback;
    }

    public HandlerHolder holder;

    public final HandlerHolder ensureHolder() {
        if (holder != null) {
            return holder;
        }
        holder = new HandlerHolder();
        return holder;
    }

    /**
     * Set the callback to receive incoming messages.
     */
    public void setCallback(MessageCallback callback) {
        ensureHolder().callback = callback;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        if (holder != null) {
            holder.callback.onMessage(msg);
        }
    }
}
