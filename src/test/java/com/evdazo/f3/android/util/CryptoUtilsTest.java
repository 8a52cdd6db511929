/*
 * Checks the request signature and the block-wise RSA encryption against known inputs, decrypting
 * the RSA output with the matching private key.
 */
package com.evdazo.f3.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void md5SignatureSortsParamsByKey() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", "m01");
        params.put("shouldPayMoney", "12.50");
        params.put("ecid", "690089");
        // Keys are inserted out of order; the signed string must list them as client, ecid,
        // shouldPayMoney, userId.
        params.put("client", "android");

        // MD5 of "client=android&ecid=690089&shouldPayMoney=12.50&userId=m01"
        assertEquals("02f1ef8050c7bdfbebe1084b75a80152", MD5Utils.md5Signature(params));
    }

    @Test
    public void rsaEncryptsLongBodyInBlocks() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits gives a 128-byte modulus and 117-byte plaintext blocks, so the 300-byte body
        // needs 3 blocks.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] body = new byte[300];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }

        byte[] encrypted = RSAUtils.encryptByPublicKey(body,
                Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT));

        assertEquals(3 * 128, encrypted.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        // Decrypts each 128-byte block on its own and joins the results, mirroring how
        // encryptByPublicKey concatenates them.
        for (int offset = 0; offset < encrypted.length; offset += 128) {
            decrypted.write(cipher.doFinal(encrypted, offset, 128));
        }
        assertArrayEquals(body, decrypted.toByteArray());
    }
}
