/*
 * Tests static SecManager encryption in its two modes, plus RsaUtils chunked RSA. Mode 1 returns
 * data with an IV and decrypts from Base64 strings of both. After setMode(2) and init(), results
 * carry no IV, and decryptString takes the data's UTF-8 text with a null IV. The mode is static,
 * so tearDown sets it back to 1 after each test. Failed decrypts return null and are logged under
 * the Tracker tag once per day.
 */
package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import app.crypto.EncryptedData;

import com.vivo.vcode.TrackerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/** Event upload's encryption: tracker payloads are encrypted and decrypted in either mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecManagerTest {

    @After
    public void tearDown() {
        // Restores mode 1 so a test that switched modes does not leak into the next one.
        SecManager.setMode(1);
    }

    /**
     * NO_WRAP keeps the encoding on one line, with no line breaks inside the string.
     */
    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void encryptThenDecryptInBothModes() {
        TrackerConfig.init(RuntimeEnvironment.getApplication(), false, null);
        EncryptedData secret = SecManager.encryptString("card=7");
        // Round trip in mode 1: both data and IV are handed back as Base64 text.
        assertEquals("card=7", SecManager.decryptString(b64(secret.getData()), b64(secret.getIv())));

        SecManager.setMode(2);
        // init runs after setMode and before the mode is checked and the mode-2 encryptions are
        // made.
        SecManager.init();
        assertEquals(2, SecManager.currentMode());
        EncryptedData shielded = SecManager.encryptString("card=8");
        assertNull(shielded.getIv());
        assertEquals("card=8", SecManager.decryptString(new String(shielded.getData(), StandardCharsets.UTF_8), null));
        // encryptBytes in mode 2 also produces no IV.
        assertNull(SecManager.encryptBytes(new byte[]{1}, "id").getIv());
    }

    @Test
    public void aFailedDecryptIsReportedOncePerDay() {
        TrackerConfig.init(RuntimeEnvironment.getApplication(), false, null);
        ShadowLog.clear();
        // Input that does not decrypt gives null. Repeating it does not log again, so the Tracker
        // tag holds a single entry.
        assertNull(SecManager.decryptString(b64(new byte[20]), b64(new byte[12])));
        assertNull(SecManager.decryptString(b64(new byte[20]), b64(new byte[12])));
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
        assertNull(SecManager.decryptString("", "iv"));
    }

    @Test
    public void rsaEncryptsInBlocksOf245Bytes() throws Exception {
        // A 2048-bit key makes 256-byte RSA blocks. PKCS#1 padding leaves 256 - 11 = 245 data
        // bytes per block, so 600 bytes split as 245 + 245 + 110: three blocks, 768 bytes of
        // output.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] source = new byte[600];
        // A non-zero final byte makes a lost or shifted tail visible after decryption.
        source[599] = 9;
        String pad = "RSA/ECB/PKCS1Padding";
        byte[] sealed = RsaUtils.encryptChunked(source, RsaUtils.readPublicKey(pair.getPublic().getEncoded()), pad);
        assertEquals(768, sealed.length);
        Cipher cipher = Cipher.getInstance(pad);
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        // Each 256-byte block is decrypted on its own and the plain parts are joined in order.
        for (int i = 0; i < 3; i++) {
            opened.write(cipher.doFinal(sealed, i * 256, 256));
        }
        assertArrayEquals(source, opened.toByteArray());
    }
}
