// Local stand-in for the Zendesk SDK's callback type (com.zendesk:support, not served by any registry).
// Only the Help Center model interfaces under zendesk/support/guide name it; nothing in the app calls
// or implements it, so it holds just the answer a request delivers.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);
}
