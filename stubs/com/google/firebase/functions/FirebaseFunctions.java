// Local stand-in for com.google.firebase.functions.FirebaseFunctions (Firebase is not served by any
// registry). Each callable does locally the work its callers expect:
//   EMAIL_get_provider        -> {"data": n}, the sign-in provider of the local account with that
//                                e-mail (1 e-mail/password, 3 Google, 4 Facebook, 5 Apple, 6 Yahoo,
//                                7 Microsoft, 0 none), from the FirebaseAuth stand-in's store;
//   downloadAndroidResources  -> {"downloadUrl": file URL} of <storage root>/resources/<path> (see
//                                FirebaseStorage for the root setting), or {"code": 1} when absent;
//   billing callables         -> answered as the billing stand-in does: nothing is paid, so the
//                                purchase notification fails and the promo code and trial award
//                                are refused with an error code;
//   IN_GAME_PURCHASE,          -> paid with the flowers the user earned, as the server keeps them
//   notificationClientFlower_V2   (Realtime Database v1/users/<uid>/ea/fl): the balance is checked
//                                and spent, then the hints (bo/hi/<type>) or a month of the flowers
//                                subscription (Firestore status/<uid>/access) are granted; a short
//                                balance is refused with code 2; "unsubscribe" stops the renewal;
//   anything else (reports)   -> the request is stored in <app files>/firebase/functions.json and
//                                {"data": "ok"} is answered.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
