/*
 * Wraps an AES cipher in CTR mode whose keystream runs on across calls, so both ends must process
 * the same bytes in the same order. reset() rebuilds the cipher at the start of the keystream, and
 * create() returns one already reset.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * the stream cipher of the protocol: AES in CTR mode, restarted with each connection
 */
public final class Cipher {
    /**
     * Sixteen bytes in the default charset, which makes this AES-128.
     */
    private static final byte[] KEY = "obretor.push.key".getBytes();

    private javax.crypto.Cipher cipher;

    private Cipher() {
    }

    public static Cipher create() {
        Cipher result = new Cipher();
        result.reset();
        return result;
    }

    public void reset() {
        try {
            cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) {
        byte[] result = cipher.update(data);
        // update may return null for empty input; that becomes an empty array.
        return result == null ? new byte[0] : result;
    }

    public byte[] decrypt(byte[] data) {
        // CTR XORs data with the keystream, so the same operation decrypts as long as both sides
        // are at the same counter position.
        return encrypt(data);
    }
}
