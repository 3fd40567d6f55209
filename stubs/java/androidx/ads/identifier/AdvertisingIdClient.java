/*
 * Stand-in for androidx.ads:ads-identifier (not served here): only what FbnLogger calls. A
 * provider is an installed service that answers the provider action; this stand-in finds none
 * on a device without one, and then fails the lookup, as the library does. It talks to no
 * provider, so a found provider's id is not read either.
 */
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

public final class AdvertisingIdClient {
    static final String GET_AD_ID_ACTION = "androidx.ads.identifier.provider.GET_AD_ID";

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(GET_AD_ID_ACTION), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        return Futures.immediateFailedFuture(new IOException(isAdvertisingIdProviderAvailable(context)
                ? "the stand-in cannot bind to an advertising id provider"
                : "no advertising id provider"));
    }
}
