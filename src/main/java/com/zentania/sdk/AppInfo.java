/*
 * Checks the host app's setup. checkValid compares an API key from the manifest meta-data with a
 * key derived from the package name, and caches the outcome in two static flags until
 * checkValidForced clears them. The derived key comes from reversing the package name, appending
 * an encoded suffix, digesting the result and keeping a hex prefix. Other helpers match
 * signing-certificate subjects and read the version code and installer package.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

class AppInfo
{
  /**
   * The meta-data key and the certificate subject are stored hex-encoded and are turned into text
   * once, at class load, by hexToString.
   */
  private static final String apiKeyName = hexToString("63bd1f7ae46d87386fd93a487a6da0902be4c25fb194");
  private static final X500Principal expectedSubject = new X500Principal(hexToString("434e3d416e64726f69642044656275672c4f3d416e64726f69642c433d5553"));

  /**
   * Static cache shared by every caller in the process: needsCheck stays true until one check
   * completes, after which validated is returned without rereading the manifest.
   */
  private static boolean validated = false;
  private static boolean needsCheck = true;

  static boolean checkValid(Context context)
  {
    try {
      if (needsCheck) {
        String apiKey = AppInfo.readApiKey(context);
        String expectedKey = AppInfo.computeExpectedKey(context);

        // An empty or absent key never validates, whatever the derived key is.
        if (!TextUtils.isEmpty(apiKey) && TextUtils.equals(apiKey, expectedKey)) {
          validated = true;
        }

        // Set only after a check finishes; if readApiKey or computeExpectedKey throws, the flag
        // stays true and the next call retries.
        needsCheck = false;
      }
    }
    catch (Exception e) {
      // Any exception is reported and this call answers true, but that answer is not cached.
      CrashReporter.reportException(context, e);
      return true;
    }
    return validated;
  }

  static boolean checkValidForced(Context context, boolean force)
  {
    // Clearing both flags first makes checkValid redo the full comparison instead of returning the
    // cached answer.
    if (force) {
      needsCheck = true;
      validated = false;
    }
    return checkValid(context);
  }

  static String readApiKey(Context context)
  {
    String result = null;
    try {
      ApplicationInfo ai = null;
      if (context.getPackageManager() != null) {
        try {
          ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {

        }
      }

      // String.valueOf turns a non-string meta-data value, such as a number in the manifest, into
      // its text form. result stays null when the package manager, the package, the meta-data
      // bundle or the entry is missing.
      if ((ai != null) && (ai.metaData != null) && (ai.metaData.get(apiKeyName) != null)) {
        result = String.valueOf(ai.metaData.get(apiKeyName));
      }
    }
    catch (Exception e) {
      CrashReporter.reportException(context, e);
    }
    return result;
  }

  // Derives the expected API key from the package name.
  private static String computeExpectedKey(Context context)
  {
    String pName = context.getPackageName();
    // Example: a package named "com.example.app" reverses to "ppa.elpmaxe.moc" before the encoded
    // suffix is appended.
    String reversed = (new StringBuffer(pName)).reverse().toString();
    String hash = reversed + hexToString("546f6f6c656170");
    // The digest comes back as uppercase hex with two characters per byte, and only its first 19
    // characters form the key.
    String result = sha1Hex(hash).substring(0, 19);
    return result;
  }

  private static String sha1Hex(String input)
  {
    String result = null;
    try
    {
      // The algorithm name is decoded from hex. The input is hashed as UTF-8 bytes, and null is
      // returned if the algorithm or charset is unavailable.
      MessageDigest md = MessageDigest.getInstance(hexToString("5348412d31"));
      byte[] buffer = input.getBytes("UTF-8");
      int len = buffer.length;
      md.update(buffer, 0, len);
      byte[] hashBytes = md.digest();
      result = toHex(hashBytes);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }

    return result;
  }

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  private static String toHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF maps negative bytes into 0..255, so byte -1 becomes 255 and yields "FF",
      // while 10 yields "0A".
      int v = bytes[j] & 0xFF;
      hexChars[(j * 2)] = HEX_DIGITS[(v >>> 4)];
      hexChars[(j * 2 + 1)] = HEX_DIGITS[(v & 0xF)];
    }
    return new String(hexChars);
  }

  private static String hexToString(String hexString)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < hexString.length(); ) {
      // i advances by 2 inside substring, so each pair of hex digits becomes one char whose code
      // is that pair's value. The input must have an even length, or substring throws.
      String dd = hexString.substring(i, i += 2);
      sb.append((char)Integer.parseInt(dd, 16));
    }
    return sb.toString();
  }

  // Checks whether any signing certificate of the app has the expected subject.
  static boolean hasMatchingSignature(Context context)
  {
    boolean result = false;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 
        PackageManager.GET_SIGNATURES);

      Signature[] sigs = info.signatures;
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

      if (sigs != null) {
        for (Signature sig : sigs) {
          // Each signature's bytes are parsed as an X.509 certificate, and the loop stops at the
          // first certificate whose subject equals expectedSubject.
          ByteArrayInputStream stream = new ByteArrayInputStream(sig.toByteArray());
          X509Certificate x509 = (X509Certificate)certFactory.generateCertificate(stream);
          if (x509.getSubjectX500Principal().equals(expectedSubject)) {
            result = true;
            break;
          }
        }
      }
    }
    catch (PackageManager.NameNotFoundException | CertificateException ex)
    {
      // A missing package or an unparsable certificate counts as no match and is not reported;
      // other exceptions are reported and leave result false.
      return false;
    }
    catch (Exception e)
    {
      CrashReporter.reportException(context, e);
    }

    return result;
  }

  static int getVersionCode(Context context)
  {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException e) {
      // 0 is returned when the package manager cannot find this app's own package.
      return 0;
    }
  }

  // The package that installed the app, or null when it was not installed by a store.
  static String getSource(Context context)
  {
    return context.getPackageManager().getInstallerPackageName(context.getPackageName());
  }

  static boolean hasApiKey(Context context)
  {
    // This is true only when readApiKey yields a non-empty value; it does not compare the key with
    // the derived one.
    boolean result = true;
    String key = readApiKey(context);
    if (TextUtils.isEmpty(key))
      result = false;
    return result;
  }
}
