/*
 * Decodes GoogleSignInOptions from a tagged-field parcel using the same header, loop and end-check
 * pattern as the account creator. Each header's id picks which local to fill, and once the end
 * offset is reached the collected values go to the constructor.
 */
package app.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import parcel.ParcelReader;
import signinapi.ExtensionParcelable;

public final class GoogleSignInOptionsCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int headerEnd = ParcelReader.validateObjectHeader(parcel);
        ArrayList<Scope> scopes = null;
        Account account = null;
        boolean idToken = false;
        boolean serverAuthCode = false;
        boolean forceRefresh = false;
        String backendClientId = null;
        String logSessionId = null;
        ArrayList<ExtensionParcelable> requestedExtensions = null;
        String nonce = null;
        // Absent fields keep these defaults: versionCode 0, the three flags false, and the lists,
        // account and strings null. A repeated id keeps only its last value.
        int versionCode = 0;
        int fieldHeader;
        while (parcel.dataPosition() < headerEnd) {
            fieldHeader = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 2:
                    scopes = ParcelReader.readTypedList(parcel, fieldHeader, Scope.CREATOR);
                    break;
                case 3:
                    // The account is decoded through Account.CREATOR, the framework's own creator
                    // for that type.
                    account = (Account) ParcelReader.readParcelable(parcel, fieldHeader, Account.CREATOR);
                    break;
                case 4:
                    idToken = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 5:
                    serverAuthCode = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 6:
                    forceRefresh = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 7:
                    backendClientId = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 8:
                    logSessionId = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 9:
                    // Extension entries are read with ExtensionParcelable.CREATOR, so each list
                    // element must have been written in that type's format.
                    requestedExtensions = ParcelReader.readTypedList(parcel, fieldHeader, ExtensionParcelable.CREATOR);
                    break;
                case 10:
                    nonce = ParcelReader.readString(parcel, fieldHeader);
                    break;
                default:
                    // Ids outside 1 to 10 go to skipField, letting the loop continue past fields
                    // it does not use.
                    ParcelReader.skipField(parcel, fieldHeader);
            }
        }
        ParcelReader.ensureAtEnd(parcel, headerEnd);
        // Arguments follow field ids 1 through 10 in order. Mixing up the three booleans or the
        // three Strings would still compile.
        return new GoogleSignInOptions(
                versionCode,
                scopes,
                account,
                idToken,
                serverAuthCode,
                forceRefresh,
                backendClientId,
                logSessionId,
                requestedExtensions,
                nonce);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInOptions[size];
    }
}
