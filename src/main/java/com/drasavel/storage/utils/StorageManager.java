/*
 * Encrypts a string with an RSA key pair held in the Android keystore and keeps the Base64
 * ciphertext in PrefsHelper under the same alias as the key, so a value can be decrypted only
 * while both the keystore entry and the preference exist. The keystore is opened once in the
 * constructor. encrypt wipes every keystore alias before generating a fresh pair, so only the most
 * recently encrypted alias stays decryptable. Failures are logged and swallowed: encrypt returns
 * silently and decrypt returns an empty string.
 */
package com.drasavel.storage.utils;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class StorageManager {
    private static final String TAG = "StorageManager";
    private final PrefsHelper prefsHelper;
    /**
     * If loading fails this stays null, so getAliases returns an empty list and encrypt and
     * decrypt end in their catch blocks.
     */
    private KeyStore keystore;

    public StorageManager(PrefsHelper prefsHelper) {
        this.prefsHelper = prefsHelper;
        try {
            keystore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) must run before the AndroidKeyStore can be queried; this keystore takes
            // no stream or password.
            keystore.load(null);
        } catch (Exception e) {
            Log.d(TAG, "Exception Constructor", e);
        }
    }

    public List<String> getAliases() {
        List<String> aliases = new ArrayList<>();
        try {
            // Copied into a list so that clear can delete entries while looping without walking
            // the live enumeration.
            Enumeration<String> aliasesEnumeration = keystore.aliases();
            while (aliasesEnumeration.hasMoreElements()) {
                aliases.add(aliasesEnumeration.nextElement());
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception getAliases", e);
        }

        return aliases;
    }

    public void clear() throws SecurityException, KeyStoreException {
        // Deletes every key pair in the app's keystore, not only those made by encrypt, so any
        // ciphertext stored earlier then fails decrypt's containsAlias check.
        for (String alias : getAliases()) {
            keystore.deleteEntry(alias);
            prefsHelper.getKey(alias);
        }
    }

    public void clearAsync() {
        // Runs clear off the calling thread; any exception is dropped, so the caller gets no
        // signal of failure.
        new Thread(() -> {
            try {
                StorageManager.this.clear();
            } catch (Exception e) {
                // Do Nothing
            }
        }).start();
    }

    public void encrypt(Context context, String alias, String plainText) {
        try {
            // Because of this wipe, encrypting under a second alias makes the first alias's stored
            // ciphertext undecryptable, since its key pair is gone.
            clear(); // Remove all existing keys


            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The generated certificate is valid from now until one year later.
            end.add(Calendar.YEAR, 1);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=Card Key, O=Example Org"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(spec);
            keyPairGenerator.generateKeyPair();

            // The new pair is read back from the keystore by alias rather than taken from
            // generateKeyPair's return value.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, null);

            // Encrypt the text
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            // Encryption needs only the public key, taken from the entry's certificate.
            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, inputCipher);
            cipherOutputStream.write(plainText.getBytes("UTF-8"));
            // Closing runs the cipher's final step, which produces the RSA block; reading
            // outputStream before the close would give incomplete output.
            cipherOutputStream.close();

            byte[] vals = outputStream.toByteArray();
            String encoded = Base64.encodeToString(vals, Base64.DEFAULT);
            // The alias itself serves as the preference key, in the same file as PrefsHelper's own
            // keys.
            prefsHelper.setKey(alias, encoded);

        } catch (Exception e) {
            Log.d(TAG, "Exception encrypt", e);
        }
    }

    public String decrypt(String alias) {
        try {

            // Both halves must exist, the Base64 text in preferences and the key pair in the
            // keystore; otherwise the method falls through to returning "".
            if (prefsHelper.hasKey(alias) && keystore.containsAlias(alias)) {
                String cypherText = prefsHelper.getKey(alias);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, null);

                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

                byte[] bytes = Base64.decode(cypherText, Base64.DEFAULT);
                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(bytes), output);
                // Reads one byte at a time into a list because the decrypted length is not known
                // up front, then copies the bytes into an array.
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] byteValues = new byte[values.size()];
                for (int i = 0; i < byteValues.length; i++) {
                    byteValues[i] = values.get(i);
                }

                return new String(byteValues, 0, byteValues.length, "UTF-8");
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception decrypt", e);
        }

        // Reached on a missing alias and on any failure, so callers cannot tell an empty secret
        // from an error.
        return "";
    }


}
