package com.norvotix.utils;

import android.content.Context;

import app.res2.StringIds;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.request.RequestActivity;

/**
 * Support through the Zendesk Support SDK: help-centre articles by id, and a bug report as a new
 * support request.
 */
public class SupportTicketHelper {

    public final Context context;

    public SupportTicketHelper(Context context) {
        this.context = context;
    }

    /** Opens the help-centre article with this id. */
    public void showArticle(Context context, long articleId) {
        ViewArticleActivity.builder(articleId).show(context);
    }

    /** Opens a new support request for a bug, tagged bug, android and the app's package. */
    public void reportBug(Context context) {
        RequestActivity.builder()
                .withRequestSubject(context.getString(StringIds.report_a_bug_title))
                .withTags("bug", "android", context.getPackageName())
                .show(context);
    }
}
