/*
 * Encrypts and decrypts strings with AES-GCM under a single key, either generated with
 * SecureRandom or supplied as base64. Each encrypted string is the base64 form of a 12-byte IV
 * followed by the GCM ciphertext and its 128-bit tag, so decrypt needs nothing but that string and
 * the same key. getB64SecretKey exports the key so another instance created with it can decrypt.
 */
package com.taldenex.broker.service;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public class MessageSecurer {

    @NonNull
    private final SecureRandom randomGenerator;
    @NonNull
    private final SecretKey secretKey;
    @NonNull
    private final String b64SecretKey;
    private final Base64.Encoder b64Encoder = Base64.getEncoder();
    private final Base64.Decoder b64Decoder = Base64.getDecoder();

    // Generates a new random secret key.
    private MessageSecurer(@NonNull SecureRandom randomGenerator) {
        this.randomGenerator = randomGenerator;
        // 32 random bytes give an AES-256 key.
        byte[] rawKey = new byte[32]; // 256 bits
        randomGenerator.nextBytes(rawKey);
        secretKey = new SecretKeySpec(rawKey, "AES");
        byte[] b64EncodedKey = b64Encoder.encode(rawKey);
        b64SecretKey = new String(b64EncodedKey, StandardCharsets.UTF_8);
    }

    // Uses the given base64-encoded secret key.
    private MessageSecurer(@NonNull SecureRandom randomGenerator, @NonNull String b64SecretKey) {
        this.randomGenerator = randomGenerator;
        this.b64SecretKey = b64SecretKey;
        // Invalid base64 throws IllegalArgumentException here; a decoded length other than 16, 24
        // or 32 bytes is only rejected when Cipher.init runs in encrypt or decrypt.
        byte[] rawSecretKey = b64Decoder.decode(b64SecretKey.getBytes(StandardCharsets.UTF_8));
        secretKey = new SecretKeySpec(rawSecretKey, "AES");
    }

    public static MessageSecurer create(SecureRandom randomGenerator) {
        return new MessageSecurer(randomGenerator);
    }

    public static MessageSecurer create(SecureRandom randomGenerator, String b64SecretKey) {
        return new MessageSecurer(randomGenerator, b64SecretKey);
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        // Generate a random IV
        byte[] iv = new byte[12]; // 96 bits
        // A fresh IV on every call matters because GCM must never reuse an IV with the same key.
        randomGenerator.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv); // 128-bit authentication tag length
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // For "hi" this is 12 IV bytes plus 2 ciphertext bytes plus 16 tag bytes, 30 bytes that
        // base64 encodes to 40 characters.
        byte[] ivCipherText = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
        byte[] base64Encoded = b64Encoder.encode(ivCipherText);
        return new String(base64Encoded, StandardCharsets.UTF_8);
    }

    public String decrypt(String ivCipherText) throws GeneralSecurityException {
        byte[] cipherTextBytes = ivCipherText.getBytes(StandardCharsets.UTF_8);
        byte[] b64Decoded = b64Decoder.decode(cipherTextBytes);
        ByteBuffer bytesBuffer = ByteBuffer.wrap(b64Decoded);
        byte[] iv = new byte[12];
        // The first 12 bytes must be the IV written by encrypt; input shorter than that throws
        // BufferUnderflowException.
        bytesBuffer.get(iv);
        byte[] cipherText = new byte[bytesBuffer.remaining()];
        bytesBuffer.get(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv); // 128-bit authentication tag length
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
        // doFinal checks the tag, so a wrong key or any altered byte throws AEADBadTagException
        // instead of returning text.
        byte[] plaintextBytes = cipher.doFinal(cipherText);
        return new String(plaintextBytes, StandardCharsets.UTF_8);
    }

    @NonNull
    public String getB64SecretKey() {
        return b64SecretKey;
    }
}
