/*
 * Robolectric tests for the account-sync content provider at AUTHORITY. setUp signs the app and
 * one other installed package with different certificates, makes that package the Binder calling
 * UID, and seeds GameStorage with the records for slot "main". Each data query first reads a
 * one-row challenge from the provider. It then passes the challenge values, the caller's package,
 * that package's certificate SHA-256 and an HMAC key to TrustedCaller.signed to build the query
 * Uri. The tests check the rows an accepted query returns, the empty cursor for each kind of wrong
 * or stale signature, and the zero and null defaults when meta records are deleted or altered.
 */
package com.taltatia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncProviderTest {

    /**
     * Paths appended to this base select the provider's queries: "challenge", "active/<slot>" and
     * "profiles/<slot>".
     */
    private static final String AUTHORITY = "content://com.taltatia.aeroracer.hbplus.accountsync/";
    private static final String CALLER = "com.taltatia.othergame";
    /**
     * setUp maps this UID to CALLER and makes it the Binder calling UID, so the provider sees
     * every query as coming from CALLER.
     */
    private static final int CALLER_UID = 10123;
    /**
     * The app and the caller carry different certificates, so a test can tell the app's
     * certificate hash from the caller's.
     */
    private static final Signature APP_CERT = new Signature("a1b2c3d4");
    private static final Signature CALLER_CERT = new Signature("0badcafe");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The key the tests treat as correct; a key from any other input, as in the rejection test,
     * must fail.
     */
    private final byte[] key = SecretSupplier.getHmacKey(new byte[8]);
    private GameStorage storage;

    /**
     * Replaces the package's signing info with one that holds exactly this one certificate.
     */
    private static void sign(PackageInfo info, Signature cert) {
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{cert});
    }

    private void install(String pkg, Signature cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        sign(info, cert);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Lower-case hex of the SHA-256 over the certificate bytes, 64 characters; "%02x" pads each
     * byte, so 0x0b gives "0b" and not "b".
     */
    static String sha256(Signature cert) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Before
    public void setUp() throws Exception {
        // The app's own package is re-signed before the caller is installed and mapped to its UID;
        // the provider compares the caller against both certificates.
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), APP_CERT);
        install(CALLER, CALLER_CERT);
        shadowOf(app.getPackageManager()).setPackagesForUid(CALLER_UID, CALLER);
        ShadowBinder.setCallingUid(CALLER_UID);
        storage = new GameStorage(app);
        // Keys ending in "__main" are the records that the "main" slot in each query path reads.
        storage.put("active_id__main", "user-7");
        // The version, timestamp and author of a meta record become the last three columns of each
        // row served.
        storage.put("active_meta__main", "{\"version\":3,\"timestamp\":1700000000000,\"author\":\"game\"}");
        storage.put("index__main", "{\"Identifiers\":[\"user-7\",\"user-9\"]}");
        storage.put("index_meta__main", "{\"version\":5,\"timestamp\":1700000000500,\"author\":\"sync\"}");
        storage.put("account_user-7", "{\"name\":\"Ada\"}");
    }

    /**
     * Returns the four columns of the first row: [0] the nonce, 32 characters; [1] the provider's
     * package; [2] the SHA-256 of the app's certificate; [3] the deadline in milliseconds.
     */
    private String[] challenge() {
        try (Cursor c = resolver.query(Uri.parse(AUTHORITY + "challenge"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    private Uri signed(String path, String[] ch, String callerPkg, String callerSha, String deadline, byte[] hmacKey) throws Exception {
        return TrustedCaller.signed(Uri.parse(AUTHORITY + path), ch[0], callerPkg, callerSha, ch[1], ch[2], deadline, hmacKey);
    }

    /**
     * Takes a fresh challenge on every call, so each Uri built here carries its own nonce and is
     * accepted at most once.
     */
    private Uri signed(String path) throws Exception {
        String[] ch = challenge();
        return signed(path, ch, CALLER, sha256(CALLER_CERT), ch[3], key);
    }

    /**
     * Reads every column of every row as a string, so a null column stays null in the list.
     */
    private List<List<String>> rows(Uri uri) {
        List<List<String>> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void challengeNamesTheProviderAndADeadline() throws Exception {
        long before = System.currentTimeMillis();
        String[] ch = challenge();
        assertEquals(32, ch[0].length());
        assertEquals("com.taltatia.aeroracer", ch[1]);
        assertEquals(sha256(APP_CERT), ch[2]);
        long deadline = Long.parseLong(ch[3]);
        // The deadline must be 30 seconds after a moment between the two clock readings around the
        // query.
        assertTrue(deadline >= before + 30_000 && deadline <= System.currentTimeMillis() + 30_000);
    }

    @Test
    public void activeServesTheActiveUserToAnAuthenticatedCaller() throws Exception {
        assertEquals(List.of(List.of("user-7", "3", "1700000000000", "game")), rows(signed("active/main")));
        // A slot with no stored records gives no row at all, not a row of defaults.
        assertEquals(List.of(), rows(signed("active/other")));
    }

    @Test
    public void profilesServesEveryIndexedProfile() throws Exception {
        // user-9 is indexed but has no account record, so its profile column is null; both rows
        // carry the index meta (version 5), not the active meta. Arrays.asList is used because
        // List.of rejects null.
        assertEquals(List.of(
                        List.of("user-7", "{\"name\":\"Ada\"}", "5", "1700000000500", "sync"),
                        new ArrayList<>(java.util.Arrays.asList("user-9", null, "5", "1700000000500", "sync"))),
                rows(signed("profiles/main")));
    }

    @Test
    public void unauthenticatedCallersGetAnEmptyCursor() throws Exception {
        String callerSha = sha256(CALLER_CERT);
        String[] ch = challenge();
        // Each case takes a new challenge and gets exactly one thing wrong, so an empty cursor
        // points at that one check; here only the HMAC key differs.
        assertEquals(0, rows(signed("active/main", ch, CALLER, callerSha, ch[3], SecretSupplier.getHmacKey(new byte[]{1}))).size());
        ch = challenge();
        // The same Uri is queried twice: the first query must give a row, and the second, with a
        // nonce already spent, must not.
        Uri once = signed("active/main", ch, CALLER, callerSha, ch[3], key);
        assertEquals(1, rows(once).size());
        assertEquals("reused nonce", 0, rows(once).size());
        ch = challenge();
        assertEquals(0, rows(signed("active/main", ch, CALLER, callerSha, String.valueOf(System.currentTimeMillis() - 1), key)).size());
        // Installed with the caller's certificate, so the case below differs only in naming a
        // package that is not the calling UID's.
        install("com.taltatia.notcalling", CALLER_CERT);
        ch = challenge();
        assertEquals(0, rows(signed("active/main", ch, "com.taltatia.notcalling", callerSha, ch[3], key)).size());
        ch = challenge();
        // The app's own certificate hash in place of the caller's, then an empty hash, must both
        // be refused.
        assertEquals(0, rows(signed("profiles/main", ch, CALLER, sha256(APP_CERT), ch[3], key)).size());
        ch = challenge();
        assertEquals(0, rows(signed("profiles/main", ch, CALLER, "", ch[3], key)).size());
    }

    @Test
    public void missingOrCorruptFilesGiveTheDefaults() throws Exception {
        // With the active meta gone, the id is still served while version and timestamp fall back
        // to "0" and author to null.
        Files.delete(storage.file("active_meta__main").toPath());
        assertEquals(List.of(new ArrayList<>(java.util.Arrays.asList("user-7", "0", "0", null))), rows(signed("active/main")));

        byte[] record = Files.readAllBytes(storage.file("index_meta__main").toPath());
        // Flipping the low bit of the last byte corrupts the stored meta record; only the first
        // profile row is checked, and it shows the same defaults as a missing file.
        record[record.length - 1] ^= 1;
        Files.write(storage.file("index_meta__main").toPath(), record);
        List<List<String>> profiles = rows(signed("profiles/main"));
        assertEquals(new ArrayList<>(java.util.Arrays.asList("user-7", "{\"name\":\"Ada\"}", "0", "0", null)), profiles.get(0));
    }
}
