/*
 * Encrypts data of any length with a Base64 X.509 RSA public key by splitting it into blocks small
 * enough for PKCS#1 padding.
 */
package com.evdazo.f3.android.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    /**
     * 用Base64编码的X.509公钥分段加密，每段最长为密钥字节数-11，各段密文依次拼接
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Modulus length in bytes minus the 11 bytes of PKCS#1 padding: a 1024-bit key gives 128 -
        // 11 = 117, so 300 bytes go out as 117, 117 and 66 and produce 3 × 128 = 384 bytes.
        int blockSize = (key.getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data skips the loop and returns an empty array.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
