// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.toolkit.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES, as the host stores secrets in its settings; {@link #dec} gives the plain text back. */
public final class Des {
  private static final SecretKeySpec KEY = new SecretKeySpec("stand-in".getBytes(StandardCharsets.US_ASCII), "DES");

  private Des() {
  }

  public static String enc(String plain) {
    return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
  }

  public static String dec(String encoded) {
    return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
  }

  private static byte[] crypt(int mode, byte[] input) {
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      cipher.init(mode, KEY);
      return cipher.doFinal(input);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
