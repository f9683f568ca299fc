// Stand-in for one of the maker's other apps, which query AccountSyncProvider: it answers a
// challenge by signing nonce, caller package and certificate, provider package and certificate,
// and deadline with the shared HMAC-SHA256 key.
package com.taltatia.sdk;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TrustedCaller {
    private TrustedCaller() {
    }

    public static Uri signed(Uri base, String nonce, String callerPkg, String callerSha, String providerPkg,
                             String providerSha, String deadline, byte[] key) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        String message = nonce + callerPkg + callerSha + providerPkg + providerSha + deadline;
        String mac = Base64.encodeToString(hmac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return base.buildUpon()
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("caller_pkg", callerPkg)
                .appendQueryParameter("caller_cert_sha256", callerSha)
                .appendQueryParameter("provider_pkg", providerPkg)
                .appendQueryParameter("provider_cert_sha256", providerSha)
                .appendQueryParameter("deadline_ms", deadline)
                .appendQueryParameter("hmac_b64", mac)
                .build();
    }
}
