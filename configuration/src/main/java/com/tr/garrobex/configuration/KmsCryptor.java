/*
 * Decrypts text with AWS KMS under Spring's TextEncryptor contract. The input is Base64-decoded
 * into a ciphertext blob and sent to KMS in a DecryptRequest, and the returned plaintext bytes are
 * read as UTF-8. Encryption is not supported and throws on every call. The client comes either
 * from the SDK's default builder, which takes region and credentials from its standard provider
 * chain, or from the caller.
 */
package com.tr.garrobex.configuration;

import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Needed so we can use KMS to decrypt
 */
public class KmsCryptor implements TextEncryptor {

    private static final Logger logger = LoggerFactory.getLogger(KmsCryptor.class);

    private AWSKMS kmsClient;

    public KmsCryptor() {
        this.kmsClient = AWSKMSClientBuilder.standard().build();
    }

    public KmsCryptor(AWSKMS kmsClient) {
        this.kmsClient = kmsClient;
    }

    public String encrypt(String toEncrypt) {
        throw new RuntimeException("Should not be called");
    }

    public String decrypt(String toDecrypt) {

        logger.info("KmsCryptor toDecrypt " + toDecrypt);

        // Input that is not valid Base64 makes decode throw IllegalArgumentException before KMS is
        // called.
        byte[] decoded = Base64.getDecoder().decode(toDecrypt);

        ByteBuffer buffedRequest = ByteBuffer.wrap(decoded);

        DecryptRequest decryptRequest = new DecryptRequest();
        decryptRequest.setCiphertextBlob(buffedRequest);
        DecryptResult decryptResult = kmsClient.decrypt(decryptRequest);

        String returnString = null;
        try {
            // The plaintext buffer's whole backing array is read, so the decoded text depends on
            // that array holding exactly the plaintext bytes.
            returnString = new String(decryptResult.getPlaintext().array(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot UTF-8 encode", e);
        }

        return returnString;
    }
}
