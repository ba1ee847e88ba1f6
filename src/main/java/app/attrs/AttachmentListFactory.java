/*
 * Hands out one shared factory instance whose get and createAttachments each build a new, empty
 * AttachmentList rather than reusing one.
 */
package app.attrs;

import factory.Factory;

public final class AttachmentListFactory implements Factory<AttachmentList> {
    @Override
    public AttachmentList get() {
        return createAttachments();
    }

    public static AttachmentListFactory create() {
        return InstanceHolder.getInstance();
    }

    public static AttachmentList createAttachments() {
        return new AttachmentList();
    }

    public abstract static class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, so create() always returns this same
         * object.
         */
        public static final AttachmentListFactory INSTANCE = new AttachmentListFactory();

        public static AttachmentListFactory getInstance() {
            return INSTANCE;
        }
    }
}
