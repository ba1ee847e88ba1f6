/*
 * Decodes a SignInAccount from a tagged-field parcel, reading only ids 4, 7 and 8 and skipping the
 * rest. The two string fields start empty rather than null, so an absent field still yields a
 * non-null String, while a missing nested account stays null.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;

import parcel.ParcelReader;

public final class SignInAccountCreator
        implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String accountIdentifier = "";
        GoogleSignInAccount signInAccount = null;
        String secondaryToken = "";
        int endPosition = ParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < endPosition) {
            int fieldHeader = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 4:
                    accountIdentifier = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 7:
                    // The nested account is decoded through GoogleSignInAccount.CREATOR, so its
                    // fields must be in that type's tagged layout inside this field.
                    signInAccount = (GoogleSignInAccount) ParcelReader.readParcelable(parcel, fieldHeader, GoogleSignInAccount.CREATOR);
                    break;
                case 8:
                    secondaryToken = ParcelReader.readString(parcel, fieldHeader);
                    break;
                default:
                    ParcelReader.skipField(parcel, fieldHeader);
            }
        }
        ParcelReader.ensureAtEnd(parcel, endPosition);
        return new SignInAccount(accountIdentifier, signInAccount, secondaryToken);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInAccount[size];
    }
}
