// Stand-in for the game side that writes the encrypted account storage (Unity code, not rebuilt).
// As on a phone, it makes its RSA key in the Android Keystore (registering the stand-in provider),
// keeps a fresh AES key wrapped with it in TaltatiaPlus/Storage/key_v1.bin, and writes each record
// as 2 header bytes, a 12-byte nonce, the 16-byte GCM tag, a 4-byte little-endian length and the
// ciphertext, under TaltatiaPlus/Storage/data/<namespace folder>/<sanitised key>.bin.
package com.taltatia.sdk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class GameStorage {
    private final File storage;
    private final SecretKey dataKey;

    public GameStorage(Context context) throws Exception {
        storage = new File(context.getExternalFilesDir(null), "TaltatiaPlus/Storage");
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        rsa.initialize(new KeyGenParameterSpec.Builder("TaltatiaPlus_StorageKey_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .build());
        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
        wrap.init(Cipher.ENCRYPT_MODE, rsa.generateKeyPair().getPublic(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(256);
        dataKey = aes.generateKey();
        write(new File(storage, "key_v1.bin"), wrap.doFinal(dataKey.getEncoded()));
    }

    public void put(String key, String value) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, dataKey, new GCMParameterSpec(128, nonce));
        byte[] sealed = gcm.doFinal(value.getBytes(StandardCharsets.UTF_8));
        int length = sealed.length - 16;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{1, 0});
        record.write(nonce);
        record.write(sealed, length, 16);
        record.write(new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
        record.write(sealed, 0, length);
        write(file(key), record.toByteArray());
    }

    public File file(String key) throws Exception {
        return new File(storage, "data/" + sanitise("account_store") + "/" + sanitise(key) + ".bin");
    }

    private static String sanitise(String name) throws Exception {
        String cleaned = name.replaceAll("[/\\\\:*?\"<>|]", "_");
        if (cleaned.isEmpty()) cleaned = "_";
        if (cleaned.length() > 50) cleaned = cleaned.substring(0, 50);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
        StringBuilder tag = new StringBuilder();
        for (byte b : Arrays.copyOf(hash, 4)) tag.append(String.format(Locale.US, "%02X", b));
        return cleaned + "_" + tag;
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
