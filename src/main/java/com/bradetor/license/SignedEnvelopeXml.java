/*
 * Parses an envelope element holding Base64 data and signature children, decodes both, and checks
 * the signature over the decoded data with SHA-1 and RSA, using a Base64 X.509 public key. The
 * constructor loads the key, parses the XML and verifies the signature in that order, and it
 * records the first exception instead of throwing it. isSuccessfulyFinished reports that no
 * exception occurred, while isValid separately reports whether the signature matched.
 */
package com.bradetor.license;

import com.bradetor.util.Base64Coder;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SignedEnvelopeXml {

	private String data;
	private byte[] signature;
	private PublicKey publicKey;
	/**
	 * False by default, so a failure before verifySignature leaves it false.
	 */
	private boolean valid;
	
	private Exception exception = null;
	private boolean isSuccessfulyFinished = false;

	public SignedEnvelopeXml(String rawString, String public_key_rsa_base64) {
		try {
			this.publicKey = getPublicKey(public_key_rsa_base64);
			processXml(rawString);
			verifySignature();
		} catch (Exception e) {
			this.exception = e;
		}
		this.isSuccessfulyFinished = (exception == null);
	}

	public SignedEnvelopeXml(byte[] rawData, String public_key_rsa_base64) {
		// Turns the bytes into text with the platform default charset.
		this(new String(rawData), public_key_rsa_base64);
	}

	public String getData() {
		return data;
	}
	
	public boolean isValid() {
		return valid;
	}

	public Exception getException() {
		return exception;
	}
	
	public boolean isSuccessfulyFinished() {
		return this.isSuccessfulyFinished;
	}
	
	private void processXml(String rawString) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
				.newInstance();
		XmlPullParser parser = xmlPullParserFactory.newPullParser();

		Reader in = new StringReader(rawString);

		parser.setInput(in);

		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "envelope");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "data");
		// nextText returns the element's text and leaves the parser on its end tag, which the
		// following require checks.
		String data_b64 = parser.nextText().trim();
		parser.require(XmlPullParser.END_TAG, null, "data");

		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "signature");
		String signature_b64 = parser.nextText().trim();
		parser.require(XmlPullParser.END_TAG, null, "signature");

		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "envelope");

		// Decoding happens only after the whole structure has been checked, so malformed XML fails
		// before any Base64 is decoded.
		this.data = Base64Coder.decodeString(data_b64);
		this.signature = Base64Coder.decode(signature_b64);
	}

	private void verifySignature() throws NoSuchAlgorithmException,
			SignatureException, InvalidKeyException {

		Signature sgn;
		sgn = Signature.getInstance("SHA1withRSAEncryption");

		if (sgn != null && this.publicKey != null) {
			sgn.initVerify(this.publicKey);
			// getBytes uses the default charset, so verification succeeds only if the signed bytes
			// equal the data text encoded that way.
			sgn.update(data.getBytes());
			valid = sgn.verify(signature);
		} else {
			valid = false;
		}
		
	}

	private PublicKey getPublicKey(String public_key_rsa_base64)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		RSAPublicKey pubKey = null;
		byte[] pubKeyBytes;

		// The key is decoded again on every construction, and a bad key spec throws before any XML
		// is parsed.
		pubKeyBytes = Base64Coder.decode(public_key_rsa_base64);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		if (keyFactory != null) {
			X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pubKeyBytes);
			pubKey = (RSAPublicKey) keyFactory.generatePublic(pubSpec);
		}

		return pubKey;
	}

}
