/*
 * Stores one string encrypted with AES-GCM under a key held in the Android keystore, keeping the
 * IV and ciphertext as Base64 in private shared preferences. save encrypts, or clears the
 * preferences on null or empty input. load reverses this and returns null when anything is missing
 * or fails. Both go through secret(), which creates the keystore key on first use.
 */
package com.personal.tiempo.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** La clave AEMET guardada cifrada con una llave del almacén de claves de Android. */
final class KeyVault
{
  private static final String ALIAS = "tiempo-aemet";
  private static final String PREFS = "tiempo-notify-key";

  private KeyVault() {}

  /**
   * Returns the key already stored under ALIAS, or else generates a new AES key limited to GCM
   * mode without padding.
   */
  private static SecretKey secret() throws Exception
  {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The Android keystore must be loaded before any lookup, and it takes no stream or password,
    // hence null.
    store.load(null);
    if (store.containsAlias(ALIAS))
      return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  private static SharedPreferences prefs(Context context)
  {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void save(Context context, String key) throws Exception
  {
    if (key == null || key.isEmpty()) {
      prefs(context).edit().clear().apply();
      return;
    }
    // No IV is passed, so the cipher picks a fresh one. It is read back with getIV() and saved
    // beside the ciphertext because decryption needs the same IV.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, secret());
    byte[] encrypted = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
    prefs(context).edit()
      .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
      .apply();
  }

  /** @return la clave guardada, o null (también si falla el descifrado). */
  static String load(Context context)
  {
    String iv = prefs(context).getString("iv", null);
    String data = prefs(context).getString("data", null);
    if (iv == null || data == null) return null;
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit tag matches the GCM default used when encrypting. A replaced key or altered data
      // makes doFinal throw, which ends as null.
      cipher.init(Cipher.DECRYPT_MODE, secret(),
        new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      return null;
    }
  }
}
