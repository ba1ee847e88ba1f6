/*
 * Static setters that each copy one dependency into one field of a MessagingActivity. None of them
 * checks for null, and none depends on another having run first, so they can be called in any
 * order and a later call simply overwrites the field.
 */
package app.attrs;

import images.ImageLoader;
import members.MembersInjector;
import sdk.SdkSettings;
import zendesk.classic.messaging.MessagingActivity;
import zendesk.core.MediaFileResolver;

/**
 * Abstract, so it need not implement MembersInjector's method here; all of the injection work is
 * done by the static setters below.
 */
public abstract class MessagingActivityInjector implements MembersInjector<MessagingActivity> {
    public static void injectDispatcher(zendesk.classic.messaging.MessagingActivity instance,
                                        zendesk.classic.messaging.e_2 dispatcher) {
        instance.e = dispatcher;
    }

    public static void injectMediaFileResolver(zendesk.classic.messaging.MessagingActivity instance,
                                               MediaFileResolver resolver) {
        instance.i = resolver;
    }

    public static void injectAttachments(zendesk.classic.messaging.MessagingActivity instance,
                                         AttachmentList attachments) {
        instance.h = attachments;
    }

    public static void injectUiAdapter(zendesk.classic.messaging.MessagingActivity instance,
                                       zendesk.classic.messaging.ui.b_2 uiAdapter) {
        instance.c = uiAdapter;
    }

    public static void injectUiModel(zendesk.classic.messaging.MessagingActivity instance,
                                     zendesk.classic.messaging.ui.c_2 uiModel) {
        instance.f = uiModel;
    }

    public static void injectChatObserver(zendesk.classic.messaging.MessagingActivity instance,
                                          Object chatObserver) {
        // Takes Object and casts it, so passing anything other than a MessageObserver throws
        // ClassCastException, while null is stored as is.
        instance.g = (MessageObserver) chatObserver;
    }

    public static void injectImageLoader(zendesk.classic.messaging.MessagingActivity instance,
                                         ImageLoader imageLoader) {
        instance.j = imageLoader;
    }

    public static void injectSdkSettings(zendesk.classic.messaging.MessagingActivity instance,
                                         SdkSettings sdkSettings) {
        instance.d = sdkSettings;
    }

    public static void injectMessagingView(zendesk.classic.messaging.MessagingActivity instance,
                                           zendesk.classic.messaging.l_2 view) {
        instance.b = view;
    }
}
