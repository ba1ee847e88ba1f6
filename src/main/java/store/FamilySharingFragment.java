/*
 * Shows the family-sharing screen for one subscription as a list. The first row is the signed-in
 * user, followed by members read from a JSON string cached in AppPreferences under the
 * subscription id. fetchFamilyMembers asks the server for that JSON with a freshly refreshed
 * Firebase ID token, stores it and rebuilds the list. That cache is therefore the state shared by
 * the list, the member counter and the network code. Callers must pass the subscription through
 * setSubscription before the view is created. Removing a member goes through a confirm dialog,
 * then inviteByEmail, which hands the revoke call to RevokeMemberListener and its request and
 * response classes.
 */
package store;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.model.FamilyMember;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.ui.FamilyAdapter;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.auth.FirebaseAuth;

import dialogs.DelayedDialog;
import dialogs.FamilyInviteDialog;
import dialogs.MessageDialog;
import dialogs.MessageDialog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import network.RequestManager;

public class FamilySharingFragment extends Fragment {
    public View rootView;
    /**
     * Created lazily by ensureCallbackHolder, so it stays null until a listener setter is called;
     * every use checks it for null first.
     */
    public CallbackHolder callbackHolder;
    /**
     * Key for the cached member JSON, part of the member request path and sent in the revoke
     * payload; a null or empty value leaves the view unwired.
     */
    public String subscriptionId;
    /**
     * True when the current user owns the subscription; it switches the title, the invite action,
     * the back key and what a server error with a message does.
     */
    public boolean owner;
    /**
     * Guards logFamilyInvite so it runs at most once per fragment instance, on the first list
     * build that finds members while owner is set.
     */
    public boolean sharingPrompted = false;
    public Context context;
    /**
     * Theme text colour from AppUtils.getTextColor, set in setupViews; HTML strings have "#000000"
     * replaced with it, so it must be set before any of them are built.
     */
    public String colorHex;
    /**
     * Holds the action_button view; owners tap it to invite, and updateMemberCount changes its
     * text once members exist.
     */
    public TextViewCustom statusText;

    /**
     * Groups the three optional callbacks so one null check covers the case where none was ever
     * set.
     */
    public static class CallbackHolder {
        public CancelListener cancelListener;
        public CloseListener closeListener;
        public FamilySharingFragment.InviteListener inviteListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.family_sharing_fragment, container, false);
    }

    /**
     * Needs rootView and context, so it is only called from onViewCreated after both are stored.
     */
    private void setupViews() {
        colorHex = AppUtils.getTextColor(context);

        View memberBlock = rootView.findViewById(ResourceIds.back_button);
        statusText = rootView.findViewById(ResourceIds.action_button);

        // Owners get the owner title, the back_button view hidden and the action button shown as
        // the invite trigger; others keep back_button, whose tap opens the purchase screen.
        if (owner) {
            TextViewCustom title = rootView.findViewById(ResourceIds.title_text);

            title.setText(context.getResources().getString(StringIds.family_sharing_owner_title));

            memberBlock.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);

            TouchFadeListener listener = new TouchFadeListener(statusText, true);

            listener.setClickFilter(view -> {
                if (callbackHolder != null && callbackHolder.inviteListener != null) {
                    callbackHolder.inviteListener.onInvite();
                }
                return false;
            });
        } else {
            TouchFadeListener listener = new TouchFadeListener(memberBlock, true);
            listener.setClickFilter(view -> {
                openPurchaseScreen();
                return false;
            });
        }

        // The invite button works for owners and members alike and opens FamilyInviteDialog for
        // this subscription.
        View inviteMemberButton = rootView.findViewById(ResourceIds.invite_button);
        TouchFadeListener inviteButtonListener = new TouchFadeListener(inviteMemberButton, true);

        inviteButtonListener.setClickFilter(view -> {
            FamilyInviteDialog familyInviteDialog = new FamilyInviteDialog();
            familyInviteDialog.show(context, subscriptionId);
            // When the dialog reports back, members are fetched again so a new invite appears in
            // the list.
            familyInviteDialog.setCallback(() -> {
                fetchFamilyMembers(context);
            });
            return false;
        });

        // The list is drawn from the cache first so it is not empty while the request runs; a
        // successful fetch redraws it.
        showMemberList(context);
        fetchFamilyMembers(context);
    }

    public void openPurchaseScreen() {
        AppUtils.showFragment(getActivity(), this);
    }

    /**
     * Lazy creation lets the listener setters be called in any order and before the view exists.
     */
    public CallbackHolder ensureCallbackHolder() {
        if (callbackHolder != null) return callbackHolder;
        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    /**
     * Always starts with the "you" owner row, then adds one row per cached member with a non-null
     * email. For uid, name and email, a missing value, an empty string or the text "null" in any
     * case becomes null. Any exception stops the loop and returns the rows gathered so far; with
     * no cache the list holds only the first row.
     */
    public final ArrayList buildMemberItems(Context context) {
        ArrayList<FamilyMember> items = new ArrayList<>();
        items.add(new FamilyMember(true, null, context.getResources().getString(StringIds.family_member_you), null, context.getResources().getString(StringIds.family_member_owner_status)));

        try {
            String json = AppPreferences.getFamilyMembers(context, subscriptionId);

            if (json != null) {
                JSONObject root = new JSONObject(json);
                if (!root.isNull("members")) {
                    JSONArray arr = root.getJSONArray("members");

                    // The first build that sees at least one member for an owner logs the invite
                    // event through the activity, cast to AuthOnboardingActivity.
                    if (arr.length() > 0 && owner && !sharingPrompted) {
                        sharingPrompted = true;

                        ((AuthOnboardingActivity) context).logFamilyInvite();
                    }

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject member = new JSONObject(arr.get(i).toString());

                        if (!member.isNull("email")) {
                            String uid = null, name = null, email = null;

                            if (!member.isNull("uid") && !member.getString("uid").isEmpty() && !member.getString("uid").equalsIgnoreCase("null")) {
                                uid = member.getString("uid");
                            }

                            if (!member.isNull("name") && !member.getString("name").isEmpty() && !member.getString("name").equalsIgnoreCase("null")) {
                                name = member.getString("name");
                            }

                            if (!member.isNull("email") && !member.getString("email").isEmpty() && !member.getString("email").equalsIgnoreCase("null")) {
                                email = member.getString("email");
                            }

                            // The suffix is the accepted or pending string; getBoolean throws when
                            // "accepted" is missing, which the outer catch turns into an early
                            // return.
                            String suffix = context.getResources().getString(member.getBoolean("accepted") ? StringIds.family_member_accepted : StringIds.family_member_pending);

                            items.add(new FamilyMember(false, uid, name, email, suffix));
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        return items;
    }

    /**
     * Does nothing without a view or context. Each call builds a fresh adapter from the cache, so
     * it doubles as the refresh after a fetch, and it ends by recounting from the same cache.
     */
    public final void showMemberList(Context context) {
        if (rootView == null || context == null) return;
        RecyclerView list = rootView.findViewById(ResourceIds.members_list);

        list.setLayoutManager(new LinearLayoutManager(context));
        list.suppressLayout(true);

        FamilyAdapter adapter = new FamilyAdapter(context, buildMemberItems(context));

        list.setAdapter(adapter);

        // Tapping a row asks for confirmation, showing that member's email in the message.
        adapter.setListener((member, position) -> {
            MessageDialog2 confirmDialog = new MessageDialog2(context);
            confirmDialog.showSimple(context.getResources().getString(StringIds.family_member_remove_title),
                    context.getResources().getString(StringIds.family_member_remove_message, member.getEmail()).replace("#000000", colorHex),
                    context.getResources().getString(StringIds.family_member_remove_confirm),
                    context.getResources().getString(StringIds.family_member_remove_cancel),
                    false);
            confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                @Override
                public boolean onPrimary() {
                    // Sends the revoke request for this email and removes the row at once, without
                    // waiting for the server; after a successful revoke the list is refetched and
                    // rebuilt from the server's answer.
                    inviteByEmail(context, member.getEmail());
                    adapter.onItemRemoved(position);
                    return false;
                }

                @Override
                public boolean onSecondary() {
                    return false;
                }
            });
        });

        updateMemberCount(context);
    }

    /**
     * Counts the signed-in user plus every entry in the cached members array, including entries
     * buildMemberItems skips for lacking an email. With a plan size of 6 and two cached members
     * the total is 3, so the remaining text shows 3 and the invite layout stays visible; at 6 or
     * more it is hidden. A missing or unreadable cache leaves the total at 1.
     */
    public final void updateMemberCount(Context context) {
        if (rootView == null) return;

        RemoteConfigReader rcReader = new RemoteConfigReader();
        int maxMembers = rcReader.getFamilyPlanSize(context);

        /** Calculate members */
        int actualMemberTotal = 1;

        try {
            String json = AppPreferences.getFamilyMembers(context, subscriptionId);
            if (json != null) {
                JSONObject root = new JSONObject(json);

                if (!root.isNull("members")) {
                    JSONArray arr = root.getJSONArray("members");
                    int memberTotal = 1;
                    memberTotal += arr.length();
                    actualMemberTotal = memberTotal;
                }
            }
        } catch (Exception ignored) {}

        // For owners with at least one other member the action button text is switched; nothing
        // here switches it back.
        if (owner && actualMemberTotal > 1) {
            statusText.setText(context.getResources().getString(StringIds.family_sharing_members_added));
        }

        TextViewCustom memberCount = rootView.findViewById(ResourceIds.members_total_text);
        TextViewCustom remaining = rootView.findViewById(ResourceIds.members_remaining_text);
        View inviteButton = rootView.findViewById(ResourceIds.invite_layout);
        String totalHtml = context.getResources().getString(StringIds.family_plan_total_members, String.valueOf(maxMembers)).replace("#000000", colorHex);
        String remainingHtml = context.getResources().getString(StringIds.family_plan_remaining_members, String.valueOf(maxMembers - actualMemberTotal)).replace("#000000", colorHex);

        memberCount.setTextHtml(totalHtml);
        remaining.setTextHtml(remainingHtml);
        inviteButton.setVisibility(actualMemberTotal >= maxMembers ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing when no user is signed in or the token task fails. On success it sends a GET
     * (method 0) for this subscription's members, with the token as a Bearer header.
     */
    public final void fetchFamilyMembers(Context context) {
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            if (user != null) {
                user.getIdToken( true).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String url = ServerUrl.of("https://api.example/family_sharing_purchase/family-members/" + subscriptionId);
                        final Request request = new StringRequest(0, url, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleResponse((String) response);
                            }

                            // Only a body whose "members" key is present and non-null is cached
                            // and shown; other bodies and parse errors leave the cache and the
                            // list unchanged.
                            public void handleResponse(String response) {
                                try {
                                    if (response != null) {
                                        JSONObject responseObj = new JSONObject(response);
                                        if (!responseObj.isNull("members")) {
                                            AppPreferences.setFamilyMembers(context, subscriptionId, response);
                                            showMemberList(context);
                                        }
                                    }
                                } catch (JSONException ignored) {}
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Non-owners with a non-empty error message are sent to the
                                // purchase screen; that message is also shown in an error dialog,
                                // while a null or empty one shows nothing.
                                String message = error.getMessage();

                                if (!owner) {
                                    if (message != null) {
                                        if (!message.isEmpty()) {
                                            openPurchaseScreen();
                                        }
                                    }
                                }

                                error.getMessage();
                                Objects.toString(error.getCause() != null ? error.getCause() : "");

                                if (message != null) {
                                    if (!message.isEmpty()) {
                                        MessageDialog dialog = new MessageDialog();

                                        dialog.showTitledMessage(context,
                                                context.getResources().getString(StringIds.error_title),
                                                message);
                                    }
                                }
                            }
                        }) {
                            // No body is sent with this GET.
                            @Override
                            public byte[] getBody() {
                                return null;
                            }

                            @Override
                            public String getBodyContentType() {
                                return "application/json; charset=utf-8";
                            }

                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<>();
                                // This runs inside the success branch, so getResult returns the
                                // completed value. Its token is sent as the Bearer value.
                                GetTokenResult result = task.getResult();

                                headers.put("Authorization", "Bearer " + result.getToken());

                                return headers;
                            }
                        };

                        // The request goes through the shared queue from RequestManager, and the
                        // retry policy allows one retry with a backoff multiplier of 1.
                        RequestQueue queue = RequestManager.getQueue(context);
                        int socketTimeout = 0;
                        request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 1, 1.0F));

                        queue.add(request);
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sends a revoke request for this email. A null or empty email shows the invalid-email dialog
     * instead. The progress dialog is closed by whichever listener handles the result, or at once
     * when no user is signed in.
     */
    public final void inviteByEmail(Context context, String email) {
        // Does nothing when context is null.
        if (context != null) {
            if (email != null && !email.isEmpty()) {
                try {
                    DelayedDialog dialog = new DelayedDialog();
                    // The progress dialog is shown before the token request, since only its later
                    // listeners close it.
                    dialog.show2(context);

                    JSONObject payload = new JSONObject();

                    // The revoke payload carries the email and this subscription id.
                    payload.put("email", email);
                    payload.put("subscriptionId", subscriptionId);

                    String jsonPayload = payload.toString();
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    FirebaseUser user = auth.getCurrentUser();

                    if (user != null) {
                        user.getIdToken(true).addOnCompleteListener(new RevokeMemberListener(this, dialog, context, email, jsonPayload));
                    } else {
                        dialog.cancel();
                    }
                } catch (JSONException ignored) {}
            } else {
                new MessageDialog().showTitledMessage(context,
                        context.getResources().getString(StringIds.family_member_invalid_email_title),
                        context.getResources().getString(StringIds.family_member_invalid_email_message));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both fields are stored here because setupViews and the list code read them.
        rootView = view;
        context = getActivity();

        // With no subscription id the layout stays inflated but gets no listeners, list or fetch.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            setupViews();
        }
    }

    @Override
    public void onDestroy() {
        // The close listener runs before the base class finishes destroying the fragment.
        if (callbackHolder != null && callbackHolder.closeListener != null) {
            callbackHolder.closeListener.onClose();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view takes focus in touch mode so its key listener receives the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {

                // Acting only on ACTION_UP runs the back action once per press. Owners get the
                // cancel callback and others the purchase screen, and the key is consumed either
                // way, even when no cancel listener is set.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (owner) {
                        if (callbackHolder != null && callbackHolder.cancelListener != null) {
                            callbackHolder.cancelListener.onCancel();
                        }
                    } else {
                        openPurchaseScreen();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Must be called before the view is created, since onViewCreated checks the id. For owners it
     * also stores an empty string as the family offer id.
     */
    public void setSubscription(boolean owner, String subscriptionId) {
        this.owner = owner;
        this.subscriptionId = subscriptionId;

        if (owner) {AppPreferences.setFamilySubscriptionOfferId(context, "");}
    }

    public void setCancelListener(CancelListener listener) {
        ensureCallbackHolder().cancelListener = listener;
    }

    public void setCloseListener(CloseListener listener) {
        ensureCallbackHolder().closeListener = listener;
    }

    public void setInviteListener(InviteListener listener) {
        ensureCallbackHolder().inviteListener = listener;
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface CloseListener {
        void onClose();
    }

    public interface InviteListener {
        void onInvite();
    }
}
