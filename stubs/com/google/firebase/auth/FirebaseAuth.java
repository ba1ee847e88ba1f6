// Local stand-in for com.google.firebase.auth.FirebaseAuth (Firebase is not served by any registry).
// Accounts live in auth.json in the Firebase stand-ins' folder (LocalStore.cloudDir, shared by every
// device): e-mail sign-up stores a salted password hash and e-mail sign-in checks it; provider sign-in
// takes the credential it is given (one account per provider and credential id); anonymous sign-in
// makes a new anonymous account. The signed-in uid is kept on the device (<app files>/firebase/
// auth_session.json), so the session survives a restart like the real service's.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.LocalStore;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final String STORE = "auth";
    private static final String SESSION = "auth_session";
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        Map<String, Object> data = LocalStore.load(STORE);
        Object uid = LocalStore.loadDevice(SESSION).get("current");
        Map<String, Object> account = uid == null ? null : accounts(data).get(String.valueOf(uid)) == null ? null
                : LocalStore.castMap(accounts(data).get(String.valueOf(uid)));
        return account == null ? null : new FirebaseUser(String.valueOf(uid), account);
    }

    /**
     * Always creates a fresh anonymous account, whereas the library returns the signed-in user
     * when that user is already anonymous.
     */
    public Task<AuthResult> signInAnonymously() {
        Map<String, Object> account = newAccount("anonymous");
        account.put("anonymous", true);
        return Tasks.forResult(signIn(newUid(), account, true, null));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Empty or null input fails the task here, while the library throws
        // IllegalArgumentException at once. No e-mail format check is made, so the library's
        // ERROR_INVALID_EMAIL never occurs.
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The email address or password is empty."));
        // Each failure here is a plain FirebaseAuthException, where the library raises subclasses
        // such as FirebaseAuthWeakPasswordException or FirebaseAuthUserCollisionException, so
        // checks on those types never match.
        if (password.length() < 6)
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
        if (findByEmail(email) != null)
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        Map<String, Object> account = newAccount("password");
        String salt = UUID.randomUUID().toString();
        account.put("email", email);
        account.put("salt", salt);
        account.put("password", hash(salt, password));
        return Tasks.forResult(signIn(newUid(), account, true, null));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // A null e-mail reads as user not found here, while the library throws
        // IllegalArgumentException for it.
        String uid = findByEmail(email);
        if (uid == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
        Map<String, Object> account = LocalStore.castMap(accounts(LocalStore.load(STORE)).get(uid));
        Object salt = account.get("salt");
        if (salt == null || password == null || !hash(String.valueOf(salt), password).equals(account.get("password")))
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        return Tasks.forResult(signIn(uid, account, false, null));
    }

    /** The custom token names the uid to sign in as; an unknown uid gets a new account. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        // Any non-empty string is taken as a uid, while the library accepts only a signed custom
        // token and rejects anything else.
        if (token == null || token.isEmpty())
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect."));
        Object known = accounts(LocalStore.load(STORE)).get(token);
        Map<String, Object> account = known != null ? LocalStore.castMap(known) : newAccount("custom");
        return Tasks.forResult(signIn(token, account, known == null, null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.getId() == null || credential.getId().isEmpty())
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."));
        return Tasks.forResult(signInProvider(credential.getProvider(), credential.getId(), new LinkedHashMap<>()));
    }

    /** No web flow is ever pending here. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /** Stands in for the provider's web sign-in: the account for that provider is signed in. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, FederatedAuthProvider provider) {
        // No web flow runs, and every call for one provider reaches the same account, keyed as the
        // provider id twice. Distinct users of a provider therefore can't be told apart, unlike in
        // the library.
        return Tasks.forResult(signInProvider(provider.getProviderId(), provider.getProviderId(), new LinkedHashMap<>(provider.parameters)));
    }

    public void signOut() {
        Map<String, Object> session = LocalStore.loadDevice(SESSION);
        session.remove("current");
        LocalStore.saveDevice(SESSION, session);
    }

    // ---- local account store ----

    private AuthResult signInProvider(String provider, String id, Map<String, Object> profile) {
        String key = provider + ":" + id;
        Map<String, Object> data = LocalStore.load(STORE);
        for (Map.Entry<String, Object> e : accounts(data).entrySet()) {
            if (key.equals(LocalStore.castMap(e.getValue()).get("credential")))
                return signIn(e.getKey(), LocalStore.castMap(e.getValue()), false, profile);
        }
        Map<String, Object> account = newAccount(provider);
        account.put("credential", key);
        return signIn(newUid(), account, true, profile);
    }

    private AuthResult signIn(String uid, Map<String, Object> account, boolean isNew, Map<String, Object> profile) {
        Map<String, Object> data = LocalStore.load(STORE);
        account.put("lastSignIn", System.currentTimeMillis());
        accounts(data).put(uid, account);
        LocalStore.save(STORE, data);
        Map<String, Object> session = LocalStore.loadDevice(SESSION);
        session.put("current", uid);
        LocalStore.saveDevice(SESSION, session);
        return new AuthResult(new FirebaseUser(uid, account),
                new AdditionalUserInfo(isNew, String.valueOf(account.get("provider")), profile));
    }

    static Map<String, Object> accounts(Map<String, Object> data) {
        Object a = data.get("accounts");
        if (!(a instanceof Map)) {
            a = new LinkedHashMap<String, Object>();
            data.put("accounts", a);
        }
        return LocalStore.castMap(a);
    }

    /** The uid of the account with this e-mail, or null. */
    static String findByEmail(String email) {
        if (email == null) return null;
        for (Map.Entry<String, Object> e : accounts(LocalStore.load(STORE)).entrySet()) {
            Object m = LocalStore.castMap(e.getValue()).get("email");
            if (m != null && String.valueOf(m).toLowerCase(Locale.ROOT).equals(email.toLowerCase(Locale.ROOT)))
                return e.getKey();
        }
        return null;
    }

    /** The provider id of the account with this e-mail ("password", "google.com", ...), or null. */
    public static String providerForEmail(String email) {
        String uid = findByEmail(email);
        return uid == null ? null : String.valueOf(LocalStore.castMap(accounts(LocalStore.load(STORE)).get(uid)).get("provider"));
    }

    static void update(String uid, Map<String, Object> account) {
        Map<String, Object> data = LocalStore.load(STORE);
        if (accounts(data).containsKey(uid)) {
            accounts(data).put(uid, account);
            LocalStore.save(STORE, data);
        }
    }

    static Map<String, Object> reload(String uid) {
        Object a = accounts(LocalStore.load(STORE)).get(uid);
        return a == null ? null : LocalStore.castMap(a);
    }

    static void remove(String uid) {
        Map<String, Object> data = LocalStore.load(STORE);
        accounts(data).remove(uid);
        LocalStore.save(STORE, data);
        Map<String, Object> session = LocalStore.loadDevice(SESSION);
        if (uid.equals(session.get("current"))) {
            session.remove("current");
            LocalStore.saveDevice(SESSION, session);
        }
    }

    private static Map<String, Object> newAccount(String provider) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("provider", provider);
        account.put("created", System.currentTimeMillis());
        return account;
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private static String hash(String salt, String password) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
