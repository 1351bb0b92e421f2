/*
 * Signs license bytes with an RSA private key read whole from a stream in PKCS#8 form, giving a
 * SHA256withRSA signature as standard Base64 text. Every failure of sign, from a missing key
 * stream to an unreadable stream or a key the platform rejects, reaches the caller as an unchecked
 * LicenseException.
 */
package org.quarorio.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Signs license bytes with an issuer's private key and verifies signatures against the public key
 * that ships with the code. No public key ships, so no signature verifies.
 */
public class LicenseSigner {

  private static final String ALGORITHM = "SHA256withRSA";

  public String sign(byte[] data, InputStream privateKey) {
    if (privateKey == null) { throw new LicenseException("A private key is needed to sign a license"); }
    try {
      // The stream is read to its end but not closed here, so the caller keeps ownership of it;
      // its bytes must be a DER-encoded PKCS#8 RSA key, or generatePrivate throws.
      PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readAll(privateKey)));
      Signature signer = Signature.getInstance(ALGORITHM);
      signer.initSign(key);
      signer.update(data);
      return Base64.getEncoder().encodeToString(signer.sign());
    } catch (GeneralSecurityException e) {
      throw new LicenseException(e);
    } catch (IOException e) {
      throw new LicenseException(e);
    }
  }

  public void verify(byte[] data, String signature) {
    throw new LicenseException("License signature cannot be verified: no public key ships with this code");
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1;) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
