/*
 * Drives the game's Android plug-ins the way Unity would, inside one Robolectric test, and prints
 * what each call returns and what reaches Unity or the native side. The run method builds one
 * Activity and takes it through billing, account queries, recording and sharing, in that order.
 * Billing runs against a store registered in-process. Account queries go through the content
 * provider, each signed with a freshly fetched challenge. Sharing comes last because it needs the
 * merged file that recording writes. Replies from other threads are read back from Robolectric's
 * log by polling helpers that idle the main looper, and two counters remember how much has already
 * been printed.
 */
package com.taltatia.aeroracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.taltatia.mortar.GooglePlayBilling;
import com.taltatia.purchasing.GoogleBillingBridge;
import com.taltatia.screenrecorder.plugins.android.AndroidEncoder;
import com.taltatia.screenrecorder.plugins.android.AndroidMediaSharing;
import com.taltatia.screenrecorder.plugins.android.AndroidVideoMerger;
import com.taltatia.screenrecorder.plugins.android.NativeRecorderPlugin;
import com.taltatia.screenrecorder.plugins.android.PlatformMediaExtractor;
import com.taltatia.sdk.GameStorage;
import com.taltatia.sdk.SecretSupplier;
import com.taltatia.sdk.TrustedCaller;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Unity's part under Robolectric: builds the game's Activity, hands it to the plug-ins as
 * Unity would, calls them, and prints what Unity receives. Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeRecorderPlugin.EncoderCallbacks.class, NativeRecorderPlugin.MergerCallbacks.class,
        PlatformMediaExtractor.class})
public class Example {

    // Index of the next Unity log entry to print, so each message is printed once even though the
    // log keeps growing.
    private int printed = 0;
    // Same cursor for the native side's log tag, advanced only by printNative.
    private int printedNative = 0;

    /** Idles the main looper until the work on other threads is done, for 5 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idle plus 5 ms sleep; when time runs out it returns without
        // failing, so a missing reply shows up only as missing output.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    // Prints only the entries after the cursor and leaves the cursor at the log's size.
    private void printUnity() {
        var logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < logs.size(); printed++) {
            System.out.println("Unity <- " + logs.get(printed).msg);
        }
    }

    /** Waits until Unity has received `count` more messages, which the billing library's threads deliver. */
    private void awaitUnity(int count) throws InterruptedException {
        // Waits for the log to reach printed + count entries; with printed = 3 and count = 1 it
        // stops at the fourth message.
        await(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).size() >= printed + count);
        printUnity();
    }

    // The steps depend on order: Initialize needs the Activity set, launches need the product
    // query to have run, and the second bridge is started only after the first has finished.
    private void billing(Activity activity) throws Exception {
        // The Play Store's side: the product setup that the store would serve.
        PlayBillingService store = PlayBillingService.register(activity.getApplication(), "DE", "EUR");
        // Prices are in micros, so 4_990_000 is 4.99 EUR; the second vip entry adds an "intro"
        // offer at 0.99 that is followed by the 4.99 phase.
        store.addSubscription("vip", "monthly", null, 4_990_000);
        store.addSubscription("vip", "monthly", "intro", 990_000, 4_990_000);
        store.addInApp("coins", 1_990_000);
        store.addInApp("skin", 2_990_000);

        GooglePlayBilling.SetActivity(activity);
        // The OnInit reply is logged during the call itself, so it is printed right away with no
        // waiting.
        System.out.println("GooglePlayBilling.Initialize() = " + GooglePlayBilling.Initialize());
        printUnity();
        // The returned value only says the request was sent; whether the connection succeeded
        // arrives later as OnConnect.
        System.out.println("GooglePlayBilling.Connect() = " + GooglePlayBilling.Connect());
        awaitUnity(1);
        // This query has to come before the launches below, because a launch for a product whose
        // details have not been fetched returns -4 and starts nothing.
        System.out.println("GooglePlayBilling.QueryProducts(vip, subs, coins, skin) = " + GooglePlayBilling.QueryProducts("vip", "subs", "coins", "skin"));
        awaitUnity(1);
        System.out.println("GooglePlayBilling.QueryPurchases(subs) = " + GooglePlayBilling.QueryPurchases("subs"));
        awaitUnity(1);
        System.out.println("GooglePlayBilling.LaunchBillingByProductIdAndOfferId(vip, monthly, intro) = "
                + GooglePlayBilling.LaunchBillingByProductIdAndOfferId("vip", "monthly", "intro"));
        awaitUnity(1);
        System.out.println("GooglePlayBilling.LaunchBillingIAP(coins) = " + GooglePlayBilling.LaunchBillingIAP("coins"));
        awaitUnity(1);
        // For an unknown token the call still returns true, and the failure is reported to Unity
        // as {"success":false}.
        System.out.println("GooglePlayBilling.Acknowledge(unknown) = " + GooglePlayBilling.Acknowledge("unknown"));
        awaitUnity(1);

        // The second bridge loads its storefront and prices on its own threads; until they arrive,
        // the price lookup returns "" and a purchase is refused.
        System.out.println("GoogleBillingBridge.init(activity, vip) = " + GoogleBillingBridge.init(activity, "vip"));
        // An empty plan and offer match any vip offer, so this waits for any price to be loaded,
        // not for a particular one.
        await(() -> !GoogleBillingBridge.getStorefrontCountry().isEmpty()
                && !GoogleBillingBridge.getProductPriceInfo("vip", "", "").isEmpty());
        System.out.println("GoogleBillingBridge.getProductPriceInfo(vip, monthly, intro) = "
                + GoogleBillingBridge.getProductPriceInfo("vip", "monthly", "intro"));
        // Returns the bridge's buy result code; when the offer is held, the store's buy Activity
        // is started on the Activity.
        System.out.println("GoogleBillingBridge.buyProduct(vip, monthly, intro) = " + GoogleBillingBridge.buyProduct("vip", "monthly", "intro"));
        System.out.println("GoogleBillingBridge.getStorefrontCountry() = " + GoogleBillingBridge.getStorefrontCountry());
    }

    /** Waits for the recorder's worker thread to call the native side, and prints what it gets. */
    private void printNative() throws InterruptedException {
        // Blocks until at least one new native message exists, so each call must follow an action
        // that produces exactly one such callback.
        await(() -> ShadowLog.getLogsForTag(NativeRecorderPlugin.TAG).size() > printedNative);
        var logs = ShadowLog.getLogsForTag(NativeRecorderPlugin.TAG);
        for (; printedNative < logs.size(); printedNative++) {
            System.out.println("native <- " + logs.get(printedNative).msg);
        }
    }

    // Lowercase hex of the SHA-256 digest of the certificate bytes, two characters per byte,
    // giving 64 characters.
    private static String sha256(Signature cert) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Another app of the maker asks the account provider for the active user and the profiles. */
    private void syncAccounts(Activity activity) throws Exception {
        // Makes the package manager report a signing certificate for both the game and a second
        // package, so the provider can look up who is calling.
        var pm = shadowOf(activity.getPackageManager());
        Signature appCert = new Signature("a1b2c3d4"), callerCert = new Signature("0badcafe");
        PackageInfo app = pm.getInternalMutablePackageInfo(activity.getPackageName());
        app.signingInfo = new SigningInfo();
        shadowOf(app.signingInfo).setSignatures(new Signature[]{appCert});
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.taltatia.othergame";
        caller.signingInfo = new SigningInfo();
        shadowOf(caller.signingInfo).setSignatures(new Signature[]{callerCert});
        pm.installPackage(caller);
        // Ties the second package to uid 10123, and the next line makes binder calls appear to
        // come from that uid.
        pm.setPackagesForUid(10123, caller.packageName);
        ShadowBinder.setCallingUid(10123);

        // Seeds the storage the provider reads from: the active user id and its metadata, the
        // profile index listing that id, and that user's account record.
        GameStorage storage = new GameStorage(activity);
        storage.put("active_id__main", "user-7");
        storage.put("active_meta__main", "{\"version\":3,\"timestamp\":1700000000000,\"author\":\"game\"}");
        storage.put("index__main", "{\"Identifiers\":[\"user-7\"]}");
        storage.put("account_user-7", "{\"name\":\"Ada\"}");

        String base = "content://com.taltatia.aeroracer.hbplus.accountsync/";
        // A new challenge is fetched before each query, so every signed URI uses the challenge
        // returned just before it.
        for (String path : new String[]{"active/main", "profiles/main"}) {
            String[] ch;
            try (Cursor c = activity.getContentResolver().query(Uri.parse(base + "challenge"), null, null, null, null)) {
                System.out.println("challenge: " + DatabaseUtils.dumpCursorToString(c));
                c.moveToFirst();
                // The challenge row has four columns, which are read by position and handed on to
                // the signing call.
                ch = new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
            }
            // The signed URI carries the first challenge field, the caller's package name, its
            // certificate hash, and the other three challenge fields, signed with the key from
            // SecretSupplier.
            Uri uri = TrustedCaller.signed(Uri.parse(base + path), ch[0], caller.packageName, sha256(callerCert),
                    ch[1], ch[2], ch[3], SecretSupplier.getHmacKey(new byte[8]));
            try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
                System.out.println(path + ": " + DatabaseUtils.dumpCursorToString(c));
            }
        }
    }

    // Records one clip through the encoder, then merges two clips described to the media
    // framework, printing the native callback of each.
    private void record(File dir) throws Exception {
        String clip = new File(dir, "clip.mp4").getPath();
        AndroidEncoder encoder = new AndroidEncoder();
        // The calls have to run in order: initialise, begin with the output path, both formats,
        // then tryStartMuxer, which returns false until the audio format is known.
        encoder.initialise();
        encoder.begin(clip);
        encoder.setVideoFormat(new byte[]{0, 0, 1, 103}, new byte[]{0, 0, 1, 104}, 1280, 720, 0, 4_000_000, 21);
        encoder.setAudioFormat(new byte[]{0x12, 0x10}, 44100, 2);
        System.out.println("AndroidEncoder.tryStartMuxer() = " + encoder.tryStartMuxer());
        // Writes three bytes starting at offset 1 of the array, that is 1, 2 and 3.
        encoder.submitVideoSamples(new byte[]{9, 1, 2, 3, 9}, 1, 3, 1, 0);
        encoder.submitAudioSamples(new byte[]{4, 5}, 2, 0, 0);
        // The number passed to end comes back in the native callback as ptr=1, and that callback
        // is how the caller learns whether the file was finalised.
        encoder.end(1);
        printNative();

        // The recordings to merge, as the device's media framework would read them.
        String[] parts = {new File(dir, "part1.mp4").getPath(), new File(dir, "part2.mp4").getPath()};
        // Both parts get identical 1280 x 720 video and 44.1 kHz stereo audio tracks, because the
        // merger rejects a part whose video format differs.
        for (String part : parts) {
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            video.setLong(MediaFormat.KEY_DURATION, 1_000_000);
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            audio.setLong(MediaFormat.KEY_DURATION, 1_000_000);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), video, new byte[]{1, 2, 3});
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), audio, new byte[]{4, 5});
        }
        String merged = new File(dir, "merged.mp4").getPath();
        // Returns before the merge is done; completion is reported on the native side with ptr=2,
        // which printNative waits for.
        AndroidVideoMerger.mergeVideos(parts, merged, 2);
        printNative();
        System.out.println("merged.mp4 holds " + new File(merged).length() + " bytes");
    }

    @Test
    public void run() throws Exception {
        // One Activity is shared by all the stages, so the billing stores, package setup and files
        // from earlier stages are still present in later ones.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        billing(activity);
        syncAccounts(activity);
        record(activity.getFilesDir());
        // Runs after record because shareMedia returns false and starts nothing when the file is
        // missing.
        boolean shared = AndroidMediaSharing.shareMedia(activity, new File(activity.getFilesDir(), "merged.mp4").getPath(), "My race");
        System.out.println("AndroidMediaSharing.shareMedia(...) = " + shared + ", started "
                + shadowOf(activity).getNextStartedActivity());
    }
}
