// Local stand-in for the Zendesk Support new-request screen (com.zendesk:support, not served by any
// registry). SupportTicketHelper.reportBug builds a request with a subject and tags; with no support
// desk to send it to, show() opens nothing.
package zendesk.support.request;

import android.content.Context;

public class RequestActivity {

    public static Builder builder() {
        return new Builder();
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
        }
    }
}
