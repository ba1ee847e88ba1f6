/*
 * Rebuilds a GoogleSignInAccount from a parcel written as a sequence of tagged fields.
 * validateObjectHeader yields the offset where the object ends. The loop reads one field header at
 * a time and dispatches on its id. ensureAtEnd confirms the reader stopped exactly at that offset
 * before the constructor is called.
 */
package app.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class GoogleSignInAccountCreator
        implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int headerEnd = ParcelReader.validateObjectHeader(parcel);
        String rawObjectId = null;
        String idTokenOrToken = null;
        String email = null;
        String displayName = null;
        Uri photoUrl = null;
        String clientId = null;
        String familyName = null;
        ArrayList<Scope> scopes = null;
        String hostedDomain = null;
        String givenName = null;
        // Every field starts at null or 0, so a field missing from the parcel reaches the
        // constructor with that default. If an id appears twice, the later value overwrites the
        // earlier one.
        long expirySeconds = 0L;
        int fieldHeader;
        while (parcel.dataPosition() < headerEnd) {
            fieldHeader = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 2:
                    rawObjectId = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 3:
                    idTokenOrToken = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 4:
                    email = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 5:
                    displayName = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 6:
                    photoUrl = (Uri) ParcelReader.readParcelable(parcel, fieldHeader, Uri.CREATOR);
                    break;
                case 7:
                    clientId = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 8:
                    expirySeconds = ParcelReader.readLong(parcel, fieldHeader);
                    break;
                case 9:
                    familyName = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 10:
                    scopes = ParcelReader.readTypedList(parcel, fieldHeader, Scope.CREATOR);
                    break;
                case 11:
                    hostedDomain = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 12:
                    givenName = ParcelReader.readString(parcel, fieldHeader);
                    break;
                // Unknown ids, including 1 here, are passed to skipField rather than rejected, so
                // a parcel with extra fields still decodes.
                default:
                    ParcelReader.skipField(parcel, fieldHeader);
            }
        }
        ParcelReader.ensureAtEnd(parcel, headerEnd);
        // Arguments are passed in field-id order, 2 through 12. Several neighbours are Strings, so
        // a swapped pair would still compile and quietly mix up values.
        return new GoogleSignInAccount(
                rawObjectId,
                idTokenOrToken,
                email,
                displayName,
                photoUrl,
                clientId,
                expirySeconds,
                familyName,
                scopes,
                hostedDomain,
                givenName);
    }

    @Override
    public final Object[] newArray(int size) {
        // The typed array lets the framework fill a GoogleSignInAccount[] for array reads.
        return new GoogleSignInAccount[size];
    }
}
