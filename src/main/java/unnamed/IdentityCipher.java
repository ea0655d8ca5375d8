/*
 * Encrypts and decrypts with AES in GCM mode. Each encryption uses a fresh random 12-byte nonce
 * and stores it in front of the result, so decrypt needs only the sealed bytes, the same key and
 * the same associated data.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the 32-byte installation seed with AES-GCM under the wrapping key, bound to the associated
 * data. The sealed form is a 12-byte nonce followed by the ciphertext and the 16-byte tag: 60
 * bytes, within the 64 that InstallationIdentity reads.
 */
public final class IdentityCipher {
    public static final int NONCE_LENGTH = 12;
    public static final int TAG_LENGTH = 16;

    private IdentityCipher() {
    }

    public static byte[] encrypt(byte[] seed, SecretKeySpec key, byte[] associatedData) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] nonce = new byte[NONCE_LENGTH];
        // A new random nonce on each call means sealing the same seed twice gives different bytes.
        // GCM must never reuse a nonce under one key.
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCMParameterSpec takes the tag length in bits: 16 bytes times 8 is 128.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        cipher.updateAAD(associatedData);
        // doFinal returns the ciphertext with the tag appended. For a 32-byte seed that is 48
        // bytes, so sealed is 12 + 48 = 60.
        byte[] sealedBody = cipher.doFinal(seed);
        byte[] sealed = new byte[NONCE_LENGTH + sealedBody.length];
        System.arraycopy(nonce, 0, sealed, 0, NONCE_LENGTH);
        System.arraycopy(sealedBody, 0, sealed, NONCE_LENGTH, sealedBody.length);
        return sealed;
    }

    /**
     * Rejects (AEADBadTagException) a sealed form whose tag does not verify under this key and
     * associated data.
     */
    public static byte[] decrypt(byte[] sealed, SecretKeySpec key, byte[] associatedData) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read from the first 12 bytes, matching the layout encrypt writes. The rest,
        // ciphertext and tag, is decrypted by offset without a copy.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, Arrays.copyOfRange(sealed, 0, NONCE_LENGTH)));
        // The associated data must match what encrypt used byte for byte, or the tag check fails.
        cipher.updateAAD(associatedData);
        return cipher.doFinal(sealed, NONCE_LENGTH, sealed.length - NONCE_LENGTH);
    }
}
