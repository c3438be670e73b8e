/*
 * Loads the Bouncy Castle provider by reflection when it is on the classpath and records its name,
 * so RSA key factories and ciphers use it if present and the default providers otherwise.
 * readPublicKey turns X.509-encoded bytes into a PublicKey, and encryptChunked RSA-encrypts data
 * of any length by splitting it into 245-byte pieces and joining the ciphertext blocks.
 */
package app.security;

import com.vivo.vcodecommon.logcat.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtils {


    /**
     * Loaded only by name, so the class can run without Bouncy Castle being present.
     */
    private static final String BOUNCYCATLE = "org.bouncycastle.jce.provider.BouncyCastleProvider";
    /**
     * Null when the provider could not be loaded or registered; getCipher and the static block
     * then use the default providers.
     */
    private static final String PROVIDER_NAME;
    private static final KeyFactory keyFactory;

    static {
        // Any failure while loading, instantiating or adding the provider leaves this null and is
        // swallowed.
        String providerName = null;
        try {
            Class<?> clazz = Class.forName(BOUNCYCATLE);
            Provider provider = (Provider) clazz.newInstance();
            Security.addProvider(provider);
            providerName = "BC";
        } catch (Exception e) {
            //do nothing
        }
        PROVIDER_NAME = providerName;

        // If the RSA lookup fails, the factory stays null rather than stopping class loading.
        KeyFactory tempKeyFactory = null;
        try {
            if(PROVIDER_NAME == null) {
                tempKeyFactory = KeyFactory.getInstance("RSA");
            } else {
                tempKeyFactory = KeyFactory.getInstance("RSA", PROVIDER_NAME);
            }
        } catch (NoSuchAlgorithmException e) {
            //ignore
        } catch (NoSuchProviderException e) {
            //ignore
        }
        keyFactory = tempKeyFactory;
    }


    private static final String TAG = "RsaUtils";
    private static final String RSA_ALGORITHM_NAME = "RSA";

    /**
     * Builds its own factory from the default providers; any parse or lookup failure is logged and
     * rethrown unchecked, so it never returns null.
     */
    public static PublicKey readPublicKey(byte[] pkBuf) {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pkBuf);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM_NAME);
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            LogUtil.e(TAG, "readRSAPublicKey e=" + e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * pad is passed as the whole Cipher transformation string.
     */
    private static Cipher getCipher(String pad) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        return null == PROVIDER_NAME ? Cipher.getInstance(pad) : Cipher.getInstance(pad, PROVIDER_NAME);
    }

    /**
     * Returns an empty array when any argument is null; input up to 245 bytes gets a single
     * doFinal, longer input is encrypted piece by piece with the same initialised cipher.
     */
    public static byte[] encryptChunked(byte[] src, PublicKey publicKey, String pad) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, InvalidKeySpecException {
        if(src == null || publicKey == null || pad == null) {
            return new byte[0];
        }
        int maxEncryptBlock = 245;

        Cipher cipher = getCipher(pad);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        int srcLength = src.length;
        if(srcLength <= maxEncryptBlock) {
            try {
                return cipher.doFinal(src);
            } catch (BadPaddingException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                int i = 0;
                // For 600 bytes: i=0 encrypts bytes 0-244, i=1 bytes 245-489, i=2 the last 110
                // bytes, then 600-735 is not positive and the loop ends.
                while (srcLength - i * maxEncryptBlock > 0) {
                    byte[] temp;
                    if (srcLength - i * maxEncryptBlock > maxEncryptBlock) {
                        temp = cipher.doFinal(src, i * maxEncryptBlock, maxEncryptBlock);
                    } else {
                        temp = cipher.doFinal(src, i * maxEncryptBlock, srcLength - i * maxEncryptBlock);
                    }

                    outputStream.write(temp, 0, temp.length);
                    i++;
                }
                return outputStream.toByteArray();
            } finally {
                outputStream.close();
            }
        } catch (BadPaddingException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
