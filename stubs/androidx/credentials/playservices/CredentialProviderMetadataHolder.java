// Stand-in for the credential provider library's metadata service: the manifest declares it with
// the provider key (androidx.credentials.CREDENTIAL_PROVIDER_KEY) that names the provider class.
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
