/*
 * Seals and opens AES-256-GCM messages laid out as a 12-byte nonce, then ciphertext and 16-byte
 * tag. Requests carry no associated data, while a response authenticates the first 12 bytes of its
 * request, its nonce, so opening it against another request fails the tag check. The overloads
 * without a nonce draw one from SecureRandom; the package-private ones take it from the caller.
 */
package com.ralvotec.relio;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-256-GCM envelopes laid out as the nonce followed by ciphertext and tag. */
public final class SharedFileWire {
	/**
	 * OVERHEAD is 28, so an empty plaintext yields a 28-byte envelope.
	 */
	public static final int NONCE = 12, TAG = 16, OVERHEAD = NONCE + TAG;
	public static final int MAX_REQUEST = 270000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private SharedFileWire() {}

	private static byte[] seal(byte[] key, byte[] plain, byte[] nonce, byte[] aad)
			throws GeneralSecurityException {
		if (nonce.length != NONCE) throw new GeneralSecurityException("Bad nonce");
		Cipher cipher = cipher(key, Cipher.ENCRYPT_MODE, nonce);
		if (aad != null) cipher.updateAAD(aad);
		// For GCM encryption getOutputSize adds the 16-byte tag, so a 100-byte plaintext gives a
		// 128-byte array whose first 12 bytes already hold the nonce.
		byte[] output = Arrays.copyOf(nonce, NONCE + cipher.getOutputSize(plain.length));
		cipher.doFinal(plain, 0, plain.length, output, NONCE);
		return output;
	}
	private static byte[] randomNonce() {
		byte[] nonce = new byte[NONCE];
		RANDOM.nextBytes(nonce);
		return nonce;
	}
	/** Binds a response to its request nonce. */
	public static byte[] sealResponse(byte[] key, byte[] request, byte[] plain) throws GeneralSecurityException {
		return sealResponse(key, request, plain, randomNonce());
	}
	/** Seals a response with a caller-supplied nonce. */
	static byte[] sealResponse(byte[] key, byte[] request, byte[] plain, byte[] nonce)
			throws GeneralSecurityException {
		// Only the request's first 12 bytes are bound, and a shorter request has no nonce to bind.
		if (request.length < NONCE) throw new GeneralSecurityException("Short request");
		return seal(key, plain, nonce, Arrays.copyOf(request, NONCE));
	}
	static byte[] sealRequest(byte[] key, byte[] plain) throws GeneralSecurityException {
		return sealRequest(key, plain, randomNonce());
	}
	static byte[] sealRequest(byte[] key, byte[] plain, byte[] nonce) throws GeneralSecurityException {
		return seal(key, plain, nonce, null);
	}
	public static byte[] openRequest(byte[] key, byte[] envelope) throws GeneralSecurityException {
		if (envelope.length < OVERHEAD) throw new GeneralSecurityException("Short envelope");
		// No associated data is supplied, so a response envelope opened here fails authentication.
		Cipher cipher = cipher(key, Cipher.DECRYPT_MODE, Arrays.copyOf(envelope, NONCE));
		return cipher.doFinal(envelope, NONCE, envelope.length - NONCE);
	}
	static byte[] openResponse(byte[] key, byte[] request, byte[] envelope)
			throws GeneralSecurityException {
		if (envelope.length < OVERHEAD || request.length < NONCE)
			throw new GeneralSecurityException("Short envelope");
		Cipher cipher = cipher(key, Cipher.DECRYPT_MODE, Arrays.copyOf(envelope, NONCE));
		cipher.updateAAD(request, 0, NONCE);
		return cipher.doFinal(envelope, NONCE, envelope.length - NONCE);
	}
	private static Cipher cipher(byte[] key, int mode, byte[] nonce) throws GeneralSecurityException {
		// Exactly 32 bytes are required, which fixes AES-256.
		if (key == null || key.length != 32) throw new GeneralSecurityException("Bad key");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"),
			new GCMParameterSpec(8*TAG, nonce));
		return cipher;
	}
}
