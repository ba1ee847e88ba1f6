// Local stand-in for the Zendesk Support new-request screen (com.zendesk:support, not served by any
// registry). SupportTicketHelper.reportBug builds a request with a subject and tags; as in the SDK,
// show() starts this screen, where the user writes the message and sends it. With no support desk to
// reach, a sent request is kept in <app files>/firebase/support_requests.json (subject, tags, message).
package zendesk.support.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.internal.LocalStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder carries the subject and tags to this screen as intent extras; a tap on send with a
 * non-blank message appends one entry, stamped with the current time, to the stored requests list
 * through LocalStore, which writes into the firebase.cloud.dir folder when that property is set,
 * then closes the screen.
 */
public class RequestActivity extends Activity {
    public static final String EXTRA_SUBJECT = "zendesk.subject";
    public static final String EXTRA_TAGS = "zendesk.tags";

    public EditText message;
    public Button send;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_SUBJECT));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        message = new EditText(this);
        send = new Button(this);
        send.setText(android.R.string.ok);
        send.setOnClickListener(v -> {
            if (message.getText().toString().trim().isEmpty()) return;
            store(getIntent().getStringExtra(EXTRA_SUBJECT), getIntent().getStringArrayExtra(EXTRA_TAGS),
                    message.getText().toString());
            finish();
        });
        root.addView(message);
        root.addView(send);
        setContentView(root);
    }

    @SuppressWarnings("unchecked")
    private static synchronized void store(String subject, String[] tags, String text) {
        Map<String, Object> all = LocalStore.load("support_requests");
        Object list = all.get("requests");
        List<Object> requests = list instanceof List ? (List<Object>) list : new ArrayList<>();
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("subject", subject);
        request.put("tags", new ArrayList<>(Arrays.asList(tags == null ? new String[0] : tags)));
        request.put("message", text);
        request.put("time", System.currentTimeMillis());
        requests.add(request);
        all.put("requests", requests);
        LocalStore.save("support_requests", all);
    }

    public static class Builder {
        private String subject;
        private String[] tags = new String[0];

        public Builder withRequestSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder withTags(String... tags) {
            this.tags = tags;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, RequestActivity.class)
                    .putExtra(EXTRA_SUBJECT, subject).putExtra(EXTRA_TAGS, tags);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
