/*
 * Observer that holds a BaseActivity, an l_2 view and a ChatStore; onChanged hands each incoming
 * value to a_2.a and then calls handleUpdate.
 */
package app.attrs;

import activities.BaseActivity;
import androidx.lifecycle.Observer;
import store.ChatStore;

public class MessageObserver implements Observer {
    public final BaseActivity connection;
    public final zendesk.classic.messaging.l_2 view;
    public final ChatStore store;

    public MessageObserver(BaseActivity connection,
                           zendesk.classic.messaging.l_2 view,
                           ChatStore store
    ) {
        this.connection = connection;
        this.view = view;
        this.store = store;
    }

    @Override
    public void onChanged(Object value) {
        android.support.v4.media.a_2.a(value);
        // handleUpdate is always called with null, whatever value arrived, so an override must
        // accept null.
        handleUpdate(null);
    }

    public void handleUpdate(ChatStoreData data) {

    }
}
