/*
 * Serves read-only account records through a content provider in two steps. A caller first queries
 * the challenge path, which returns a one-time random nonce, this provider's package and
 * certificate digest, and an expiry. It then queries an active or profiles path carrying those
 * values, its own package and certificate digest, and a Base64 HMAC-SHA256 over all of them.
 * authenticate checks the calling UID, both certificate digests and the expiry, consumes the nonce
 * from a shared static map, and compares MACs in constant time. Records come from files under the
 * app's external files directory, each decrypted with AES-GCM under a key unwrapped by an RSA-OAEP
 * private key held in the Android keystore.
 */
package com.taltatia.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AccountSyncProvider: serves account data from the encrypted HB+ storage to
 * callers that pass a nonce challenge and HMAC check.
 *
 * Keys read from the storage:
 *   - "active_id__" / "active_meta__": {version, timestamp, author}
 *   - "index__": {"Identifiers": ["user_id_list"]}
 *   - "index_meta__": {version, timestamp, author}
 *   - "account_[user_id]": profile data blob
 */
public final class AccountSyncProvider extends ContentProvider {

    private static final String TAG = "AccountSyncProvider";

    /**
     * Set in onCreate; query routing and every file helper assume onCreate has already run.
     */
    private UriMatcher uriMatcher;
    private String authority;
    private Context appCtx;

    /**
     * Match codes that query uses to route each URI to its handler.
     */
    private static final int CHALLENGE = 1;
    private static final int ACTIVE = 2;

    private static final int    PROFILES  = 3;

    /**
     * Relative to the external files directory; holds the RSA-wrapped AES key that loadDataKey
     * unwraps on each file read.
     */
    private static final String REL_KEY_FILE = "TaltatiaPlus/Storage/key_v1.bin";
    /**
     * Becomes the data directory name after sanitising, so the directory is this string followed
     * by an underscore and an 8-character hex tag.
     */
    private static final String STORAGE_NAMESPACE = "account_store";

    /**
     * A challenge stays usable for 30 seconds: issued at 1,000,000 ms, it is rejected after
     * 1,030,000 ms.
     */
    private static final long   NONCE_TTL_MS = 30_000L;
    /**
     * The third constructor argument makes this map ordered by access, and removeEldestEntry caps
     * it at 128 entries: adding a 129th entry drops the least recently accessed nonce, whose
     * holder then fails authentication. The map is static, so all provider instances in the
     * process share it. Every access is made under synchronized(NONCES) because LinkedHashMap is
     * not thread-safe.
     */
    private static final Map<String, Long> NONCES = new LinkedHashMap<String, Long>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> e) { return size() > 128; }
    };

    /**
     * Passed to SecretSupplier.getHmacKey in onCreate to obtain the HMAC key.
     */
    private static final byte[] PART_B = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * HMAC key for authenticate; if it is null, every authenticated query is rejected.
     */
    private byte[] sharedKey;
    /**
     * Filled lazily by getNamespaceDir so the name is hashed only once.
     */
    private String cachedNamespaceDir = null;

    /**
     * Builds the authority from the package name, so package "com.example.app" gives
     * "com.example.app.hbplus.accountsync". In the registered paths, "*" matches exactly one
     * segment: "active/main" matches, "active/main/x" does not. Returning true reports a
     * successful load.
     */
    @Override
    public boolean onCreate() {
        appCtx = getContext().getApplicationContext();
        authority = appCtx.getPackageName() + ".hbplus.accountsync";
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "challenge", CHALLENGE);
        uriMatcher.addURI(authority, "active/*", ACTIVE);
        uriMatcher.addURI(authority, "profiles/*", PROFILES);
        sharedKey = SecretSupplier.getHmacKey(PART_B);
        Log.i(TAG, "Initialized with authority: " + authority);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "Received query: " + uri);
        // Projection, selection and sort arguments are ignored; any unmatched URI gets a null
        // cursor.
        return switch (uriMatcher.match(uri)) {
            case CHALLENGE -> queryChallenge();
            case ACTIVE -> queryActive(uri);
            case PROFILES -> queryProfiles(uri);
            default -> null;
        };
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The provider is read-only: insert returns null, and delete and update report zero rows
     * changed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /** Issue a challenge: {nonce, provider_pkg, provider_cert_sha256, deadline_ms} */
    private MatrixCursor queryChallenge() {
        Log.i(TAG, "Handling challenge query");
        Context ctx = getContext().getApplicationContext();
        // The nonce needs no authentication to obtain; the caller must echo it back with the HMAC
        // within the time limit.
        String nonce = randomNonce();
        long deadline = System.currentTimeMillis() + NONCE_TTL_MS;

        String providerPkg = ctx.getPackageName();
        // certSha256Hex returns an empty string if the lookup fails, so the row can carry "".
        String providerSha  = certSha256Hex(ctx, providerPkg);

        // The new nonce is stored before expired entries are purged; its deadline is in the
        // future, so the purge never removes it.
        synchronized (NONCES) {
            NONCES.put(nonce, deadline);
            NONCES.entrySet().removeIf(e -> e.getValue() < System.currentTimeMillis());
        }

        MatrixCursor cur = new MatrixCursor(new String[]{
                "nonce", "provider_pkg", "provider_cert_sha256", "deadline_ms"
        }, 1);

        cur.addRow(new Object[]{ nonce, providerPkg, providerSha, deadline });
        Log.i(TAG, "Issued challenge with nonce: " + nonce + " expiring at: " + deadline);
        return cur;
    }

    /** Read the {user_id, version, timestamp, author} row (single). */
    private MatrixCursor queryActive(Uri uri) {
        Log.i(TAG, "Handling active query for: " + uri.getLastPathSegment());
        // A rejected call gets an empty cursor with the same four columns rather than null.
        if (!authenticate(uri)) {
            return new MatrixCursor(new String[]{"user_id","version","timestamp","author"}, 0);
        }

        // The last path segment is appended to fixed prefixes, so "active/main" reads the records
        // "active_meta__main" and "active_id__main".
        String key = uri.getLastPathSegment();

        // readJson yields an empty object for a missing or unreadable record, so version 0,
        // timestamp 0 and a null author are used.
        JSONObject meta = readJson(keyPath("active_meta__", key));
        String activeId = readString(keyPath("active_id__", key));
        int version = meta.optInt("version", 0);
        long ts = meta.optLong("timestamp", 0L);
        String author = meta.optString("author", null);

        // The cursor holds a single row only when a non-empty active id was read; otherwise it
        // stays empty.
        MatrixCursor cur = new MatrixCursor(
                new String[]{"user_id","version","timestamp","author"},
                !TextUtils.isEmpty(activeId) ? 1 : 0);

        if (!TextUtils.isEmpty(activeId)) {
            Log.i(TAG, "Serving active row for user: " + activeId + ", version: " + version + ", timestamp: " + ts);
            cur.addRow(new Object[]{ activeId, version, ts, author });
        }
        return cur;
    }

    /**
     * Return every profile blob listed in the index, with consistent metadata:
     *   user_id = identifier string
     *   profile = raw blob string from file
     *   version = index_meta.version
     *   timestamp = index_meta.timestamp
     *   author = index_meta.author
     *
     * Shape:
     *   index__<key>      = { "Identifiers": [ "<user_id>", ... ] }
     *   index_meta__<key> = { "version": N, "timestamp": <ms>, "author": ... }
     *   profile for user  = stored at readString("account_" + <user_id>)
     */
    private MatrixCursor queryProfiles(Uri uri) {
        Log.i(TAG, "Handling profiles query for: " + uri.getLastPathSegment());
        if (!authenticate(uri)) {
            return new MatrixCursor(new String[]{"user_id", "profile", "version", "timestamp", "author"}, 0);
        }

        String key = uri.getLastPathSegment();

        // One set of index metadata is copied into every profile row.
        JSONObject idxMeta = readJson(keyPath("index_meta__", key));
        int version = idxMeta.optInt("version", 0);
        long timestamp = idxMeta.optLong("timestamp", 0L);
        String author = idxMeta.optString("author", null);

        MatrixCursor cur = new MatrixCursor(new String[]{"user_id", "profile", "version", "timestamp", "author"});

        JSONObject idxObj = readJson(keyPath("index__", key));

        // optJSONArray returns null when "Identifiers" is absent or is not an array, which also
        // covers an unreadable index read as an empty object.
        JSONArray ids = idxObj.optJSONArray("Identifiers");

        if (ids == null) {
            Log.w(TAG, "Index missing or wrong shape for key=" + key + " (expected {\"Identifiers\":[...]})");
            return cur;
        }

        for (int i = 0; i < ids.length(); i++) {
            // Entries for which optString yields null are skipped without adding a row.
            String userId = ids.optString(i, null);
            if (userId == null) continue;

            // The profile record name uses only the user id and not the URI key, so indexes under
            // different keys that list the same id read the same blob.
            String blob = readString("account_" + userId);
            // A missing or undecryptable profile still produces a row, with a null profile column.
            if (blob == null) {
                Log.w(TAG, "Profile missing or unreadable: key=" + key + ", user=" + userId + " (index/doc drift)");
            }

            cur.addRow(new Object[]{ userId, blob, version, timestamp, author });
            Log.i(TAG, "Serving profile for user: " + userId + " meta(ver=" + version + ", ts=" + timestamp + ", author=" + author + ")");
        }
        return cur;
    }

    /**
     * Checks run in order, and the first failure returns false: shared key present, caller UID has
     * packages, all seven query parameters non-empty, caller_pkg belongs to the UID, both
     * certificate digests match live values, provider_pkg is this package, deadline not passed,
     * nonce consumed and unexpired, and finally the HMAC matches.
     */
    private boolean authenticate(Uri uri) {
        try {
            Log.i(TAG, "Authenticating URI: " + uri);
            if (sharedKey == null) { Log.w(TAG, "Auth failed: shared key null"); return false; }

            Context ctx = getContext().getApplicationContext();
            int caller = Binder.getCallingUid();
            // A shared UID can map to several packages; getPackagesForUid returns them all, and
            // any one may be named as caller_pkg.
            String[] pkgs = ctx.getPackageManager().getPackagesForUid(caller);
            if (pkgs == null || pkgs.length == 0) {
                Log.w(TAG, "Auth failed: calling UID has no packages");
                return false;
            }

            String nonce  = uri.getQueryParameter("nonce");
            String callerPkg = uri.getQueryParameter("caller_pkg");
            String callerSha = uri.getQueryParameter("caller_cert_sha256");
            String providerPkg = uri.getQueryParameter("provider_pkg");
            String providerSha  = uri.getQueryParameter("provider_cert_sha256");
            String deadlineStr = uri.getQueryParameter("deadline_ms");
            String mac   = uri.getQueryParameter("hmac_b64");

            if (anyEmpty(nonce, callerPkg, callerSha, providerPkg, providerSha, deadlineStr, mac)) {
                Log.w(TAG, "Auth failed: missing required query param");
                return false;
            }

            boolean pkgOk = false;
            for (String p : pkgs) { if (p.equals(callerPkg)) { pkgOk = true; break; } }
            if (!pkgOk) { Log.w(TAG, "Auth failed: caller not in UID packages"); return false; }

            // Caller cert check
            String liveSha = certSha256Hex(ctx, callerPkg);
            // The live digest is read again from the package manager and compared as bytes, so hex
            // case does not matter: "AB" and "ab" decode alike. A failed lookup gives "" and an
            // empty array, which cannot equal a non-empty claim.
            if (!MessageDigest.isEqual(hexToBytes(liveSha), hexToBytes(callerSha))) {
                Log.w(TAG, "Auth failed: certificate mismatch"); return false;
            }

            // Provider package and cert check
            String myPkg = ctx.getPackageName();
            if (!providerPkg.equals(myPkg)) {
                Log.w(TAG, "Auth failed: provider package mismatch"); return false;
            }
            String myOwnSha = certSha256Hex(ctx, providerPkg);
            if (!MessageDigest.isEqual(hexToBytes(myOwnSha), hexToBytes(providerSha))) return false;

            // A non-numeric deadline throws NumberFormatException, which the outer catch turns
            // into false.
            long deadline = Long.parseLong(deadlineStr);
            if (System.currentTimeMillis() > deadline) {
                Log.w(TAG, "Auth failed: nonce expired or reused");
                return false;
            }
            // The nonce is removed before the HMAC is checked, so any attempt that gets this far
            // uses it up, even one with a bad MAC. The stored expiry is checked as well because
            // deadline_ms is supplied by the caller.
            synchronized (NONCES) {
                Long exp = NONCES.remove(nonce);
                if (exp == null || exp < System.currentTimeMillis()) return false;
            }

            // HMAC over concat(nonce, caller_pkg, caller_sha, provider_pkg, provider_sha, deadline)
            byte[] message = concat(
                    nonce.getBytes(StandardCharsets.UTF_8),
                    callerPkg.getBytes(StandardCharsets.UTF_8),
                    callerSha.getBytes(StandardCharsets.UTF_8),
                    providerPkg.getBytes(StandardCharsets.UTF_8),
                    providerSha.getBytes(StandardCharsets.UTF_8),
                    deadlineStr.getBytes(StandardCharsets.UTF_8)
            );

            // The message is the six fields' UTF-8 bytes joined with no separators, keyed with
            // sharedKey; the caller must build it the same way.
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(sharedKey, "HmacSHA256"));
            byte[] expect = hmac.doFinal(message);
            // Malformed Base64 throws IllegalArgumentException, which is caught below as a
            // failure.
            byte[] provided = Base64.decode(mac, Base64.DEFAULT);
            boolean authed = MessageDigest.isEqual(expect, provided);

            if (!authed) {Log.w(TAG, "Auth failed: invalid HMAC");}

            return authed;
        } catch (Throwable t) {
            Log.e(TAG, "Authentication exception: ", t);
            return false;
        }
    }

    //region FileStore internals
    private File baseDir() { return appCtx.getExternalFilesDir(null); }
    /**
     * Both the key file and the data files sit under the directory from getExternalFilesDir(null).
     */
    private File keyFile() { return new File(baseDir(), REL_KEY_FILE); }
    private File dataFile(String key) {
        // For example, the record "active_id__main" maps to
        // data/<namespace>/active_id__main_XXXXXXXX.bin, where the tag comes from
        // sanitiseNameForFileSystem.
        return new File(baseDir(), "TaltatiaPlus/Storage/data/" + getNamespaceDir() + "/" + sanitiseNameForFileSystem(key) + ".bin");
    }

    // Builds a storage key from a prefix and a name
    private String keyPath(String prefix, String key) { return prefix + key; }

    // Filename-safe sanitizer: replaces reserved characters, truncates to 50 chars and appends a short SHA-256 tag
    private String sanitiseNameForFileSystem(String s) {
        // Null is treated as the empty string, which cleans to "_".
        if (s == null) s = "";
        String cleaned = s
                .replace('/', '_')
                .replace('\\', '_')
                .replace(':', '_')
                .replace('*', '_')
                .replace('?', '_')
                .replace('"', '_')
                .replace('<', '_')
                .replace('>', '_')
                .replace('|', '_');
        if (cleaned.isEmpty()) cleaned = "_";
        // The tag is hashed from the original string, not the cleaned or truncated one. So "a/b"
        // and "a_b" get different tags, and two 60-character names sharing their first 50
        // characters still map to different files.
        if (cleaned.length() > 50) cleaned = cleaned.substring(0, 50);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(8);
            // Only the first 4 digest bytes are used, giving 8 uppercase hex characters.
            for (int i = 0; i < 4 && i < hash.length; i++) {
                sb.append(String.format(Locale.US, "%02X", hash[i]));
            }
            return cleaned + "_" + sb.toString();
        } catch (Throwable t) {
            // If SHA-256 is unavailable, a fixed tag is used, so names differing only in cleaned
            // characters would collide.
            return cleaned + "_00000000";
        }
    }

    /**
     * Cached on first use, so every data file for the provider's lifetime shares one directory
     * name.
     */
    private String getNamespaceDir() {
        if (cachedNamespaceDir == null) {
            cachedNamespaceDir = sanitiseNameForFileSystem(STORAGE_NAMESPACE);
        }
        return cachedNamespaceDir;
    }

    /**
     * Null means the file is missing, malformed or failed decryption; callers treat that as absent
     * data.
     */
    private String readString(String key) {
        byte[] data = readFile(dataFile(key));
        return data != null ? new String(data, StandardCharsets.UTF_8) : null;
    }
    private JSONObject readJson(String key) {
        // Any failure, whether missing data or invalid JSON, becomes an empty object, so callers
        // read defaults instead of handling errors.
        try { String s = readString(key); return s != null ? new JSONObject(s) : new JSONObject(); }
        catch (Throwable t) { return new JSONObject(); }
    }
    private JSONArray readJsonArray(String key) {
        // Same pattern as readJson for array documents: missing or malformed content becomes an
        // empty array.
        try { String s = readString(key); return s != null ? new JSONArray(s) : new JSONArray(); }
        catch (Throwable t) { return new JSONArray(); }
    }

    private byte[] readFile(File f) {
        try (FileInputStream fis = new FileInputStream(f)) {
            // File layout: 2 header bytes that are skipped, a 12-byte GCM nonce, a 16-byte tag, a
            // 4-byte little-endian ciphertext length, then the ciphertext.
            int b0 = fis.read(); int b1 = fis.read(); if (b0 < 0 || b1 < 0) return null;
            byte[] nonce = new byte[12]; if (fis.read(nonce) != 12) return null;
            byte[] tag   = new byte[16]; if (fis.read(tag)   != 16) return null;
            byte[] lenLe = new byte[4];  if (fis.read(lenLe) != 4)  return null;
            // Little-endian: the bytes 10 00 00 00 (hex) give 16, and 00 01 00 00 (hex) give 256.
            int len = (lenLe[0]&0xFF) | ((lenLe[1]&0xFF)<<8) | ((lenLe[2]&0xFF)<<16) | ((lenLe[3]&0xFF)<<24);
            // Rejects a negative length (high bit set) or one above 16 MiB before allocating the
            // buffer.
            if (len < 0 || len > (16*1024*1024)) return null;

            byte[] c = new byte[len]; int off = 0;
            // Loops because a single read may return fewer bytes than requested; a short file
            // leaves off below len and yields null.
            while (off < len) { int r = fis.read(c, off, len - off); if (r <= 0) break; off += r; }
            if (off != len) return null;

            // Java's GCM decryption expects the tag after the ciphertext, so it is reattached
            // here.
            byte[] combined = new byte[c.length + tag.length];
            System.arraycopy(c, 0, combined, 0, c.length);
            System.arraycopy(tag, 0, combined, c.length, tag.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the 16 bytes read; a wrong key or altered data makes
            // doFinal throw, and the catch returns null.
            cipher.init(Cipher.DECRYPT_MODE, loadDataKey(), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(combined);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to decrypt file: " + f.getName(), t);
            return null;
        }
    }

    /**
     * Called for every file read, so each record read reloads the key file and the keystore entry.
     */
    private SecretKey loadDataKey() throws Exception {
        try {
            byte[] wrapped = Files.readAllBytes(keyFile().toPath());
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            PrivateKey priv = (PrivateKey) ks.getKey("TaltatiaPlus_StorageKey_v1", null);
            // OAEP with a SHA-256 digest and MGF1 over SHA-1; unwrapping works only if the key was
            // wrapped with the same parameters.
            OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256","MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(Cipher.DECRYPT_MODE, priv, spec);
            byte[] keyBytes = rsa.doFinal(wrapped);
            return new SecretKeySpec(keyBytes, "AES");
        } catch (Throwable t) {
            Log.e(TAG, "loadDataKey: Failed to load or decrypt AES key", t);
            // Rethrown so the failure reaches readFile's catch, which turns it into a null read.
            throw t;
        }
    }
    //endregion

    //region HELPERS
    private static boolean anyEmpty(String... v){ for(String s:v) if(TextUtils.isEmpty(s)) return true; return false; }
    private static byte[] hexToBytes(String hex){
        int n=hex.length(); byte[] out=new byte[n/2];
        // Two hex characters per byte: "0aff" gives {0x0A, 0xFF}.
        for(int i=0;i<n;i+=2) out[i/2]=(byte)((Character.digit(hex.charAt(i),16)<<4)+Character.digit(hex.charAt(i+1),16));
        return out;
    }
    /**
     * Joins the arrays in argument order into one new array whose length is the sum of theirs.
     */
    private static byte[] concat(byte[]... arrays){ int L=0; for(byte[] a:arrays) L+=a.length; byte[] out=new byte[L]; int p=0; for(byte[] a:arrays){ System.arraycopy(a,0,out,p,a.length); p+=a.length;} return out; }
    /**
     * 16 bytes from SecureRandom become 32 lowercase hex characters, the nonce format that
     * authenticate compares.
     */
    private static String randomNonce(){
        byte[] b=new byte[16]; new SecureRandom().nextBytes(b);
        StringBuilder s=new StringBuilder(32); for (byte x : b) s.append(String.format(Locale.US,"%02x",x));
        return s.toString();
    }
    /**
     * Returns the lowercase hex SHA-256 of the first certificate, or "" on any error, such as an
     * unknown package.
     */
    private String certSha256Hex(Context ctx,String pkg){
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            byte[] sig = null;
            if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
                // On API 28 and later, apps with multiple signers use the first APK content
                // signer; otherwise the first entry of the signing certificate history is hashed.
                Signature[] arr = pi.signingInfo.hasMultipleSigners() ? pi.signingInfo.getApkContentsSigners() : pi.signingInfo.getSigningCertificateHistory();
                sig = arr[0].toByteArray();
            } else { sig = pi.signatures[0].toByteArray(); }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(sig);
            StringBuilder s=new StringBuilder(h.length*2); for(byte x:h) s.append(String.format(Locale.US,"%02x",x)); return s.toString();
        } catch(Throwable t){return "";}
    }
    //endregion
}
