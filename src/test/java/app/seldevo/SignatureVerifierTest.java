/*
 * Signs one JSON string with a freshly generated RSA key. verifySignature must accept only that
 * key's signature over those exact bytes. verify, which uses its built-in key, must refuse the
 * same signature.
 */
package app.seldevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    @Test
    public void onlyTheKeysOwnSignatureOfTheExactDataVerifies() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair signer = gen.generateKeyPair();
        KeyPair other = gen.generateKeyPair();
        String data = "{\"productIds\":[\"p\"],\"purchaseState\":1}";
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(signer.getPrivate());
        s.update(data.getBytes());
        // Flag 0 is Base64.DEFAULT, the encoding verifySignature decodes the signature from.
        String sig = Base64.encodeToString(s.sign(), 0);

        assertTrue(SignatureVerifier.verifySignature(signer.getPublic(), data, sig));
        // A changed data character, another key's public half, or a string that is not base64 must
        // each return false; a thrown exception would fail the test.
        assertFalse(SignatureVerifier.verifySignature(signer.getPublic(), data.replace("1}", "0}"), sig));
        assertFalse(SignatureVerifier.verifySignature(other.getPublic(), data, sig));
        assertFalse(SignatureVerifier.verifySignature(signer.getPublic(), data, "not base64 !!"));
        // The edition's own store key refuses a signature it did not make.
        assertFalse(SignatureVerifier.verify(data, sig));
    }
}
