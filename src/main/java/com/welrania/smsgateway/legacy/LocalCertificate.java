/*
 * Builds a self-signed X.509 certificate for an RSA key pair by hand-encoding DER. der writes one
 * tag-length-value element, while seq and concat nest and join elements. create assembles the body
 * with the same name as issuer and subject, signs it with the private key, then parses and
 * verifies the result so an encoding error throws instead of returning a bad certificate.
 */
package com.welrania.smsgateway.legacy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

final class LocalCertificate {
    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] part : parts) output.write(part);
        return output.toByteArray();
    }

    /**
     * Lengths below 128 take one byte; longer ones take 0x80 plus the count of length bytes, then
     * the length big-endian. Example: a 300-byte value gives 0x82 0x01 0x2C.
     */
    static byte[] der(int tag, byte[] value) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(tag);
        if (value.length < 128) {
            output.write(value.length);
        } else {
            int length = value.length;
            int bytes = 0;
            while (length > 0) {
                bytes++;
                length >>>= 8;
            }
            output.write(0x80 | bytes);
            for (int index = bytes - 1; index >= 0; index--) {
                output.write((value.length >>> (index * 8)) & 0xff);
            }
        }
        output.write(value);
        return output.toByteArray();
    }

    static byte[] seq(byte[]... parts) throws Exception {
        return der(0x30, concat(parts));
    }

    static X509Certificate create(KeyPair pair) throws Exception {
        byte[] algorithm = seq(der(6, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}), der(5, new byte[0]));
        byte[] name = seq(der(0x31, seq(
                der(6, new byte[]{0x55, 0x04, 0x03}),
                der(12, "WelraNia Legacy store".getBytes(Protocol.UTF8)))));
        byte[] time = seq(der(24, "20250101000000Z".getBytes(Protocol.UTF8)),
                der(24, "20991231235959Z".getBytes(Protocol.UTF8)));
        byte[] extensions = der(0xa3,
                seq(seq(der(6, new byte[]{0x55, 0x1d, 0x13}), der(1, new byte[]{(byte) 0xff}),
                        der(4, seq()))));
        // BigInteger(1, ...) reads the bytes as non-negative and adding one rules out zero;
        // toByteArray adds a leading zero byte when the top bit is set, keeping the integer
        // positive.
        byte[] serial = new BigInteger(1, Entropy.bytes(16)).add(BigInteger.ONE)
                .toByteArray();
        byte[] info = seq(der(0xa0, der(2, new byte[]{2})), der(2, serial), algorithm, name, time, name,
                pair.getPublic().getEncoded(), extensions);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate(), new Entropy());
        signature.update(info);
        // The zero byte before the signature is the bit string's count of unused bits.
        byte[] encoded = seq(info, algorithm, der(3, concat(new byte[1], signature.sign())));
        X509Certificate certificate = (X509Certificate)
                CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(encoded));
        // Confirms the signature matches the encoded body under the pair's public key.
        certificate.verify(pair.getPublic());
        return certificate;
    }
}
