/*
 * Holds the result for one signed element: its URI, actor, numeric status, message, signature and
 * certificate text. When an X509Certificate is passed, CertificateProperties are also derived from
 * it. Instances sort by URI, and isOrgSign classifies the signer from the URI text alone.
 */
package ru.quarara.cryptopro.jcp.sign.entity;

import java.security.cert.X509Certificate;

public class SignedElement implements Comparable<SignedElement>{
	
	private final String uri;
	private final String actor;
	private final int status;
	private final String message;
	private final String signature;
	private final String cert;
	private final CertificateProperties certProperties;

	public SignedElement(String uri, String actor, int status, String message, String signature, String cert, X509Certificate certificate) {
		super();
		this.uri = uri;
		this.actor = actor;
		this.status = status;
		this.message = message;
		this.signature = signature;
		this.cert = cert;
		// A null certificate leaves certProperties null, and getCertProperties then returns null.
		if(certificate != null)
			this.certProperties = new CertificateProperties(certificate);
		else
			this.certProperties = null;
	}

	public String getURI() {
		return uri;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getSignature() {
		return signature;
	}

	public CertificateProperties getCertProperties() {
		return certProperties;
	}
	
	public String getCert() {
		return cert;
	}
	
	public String getActor() {
		return actor;
	}

	@Override
	public int compareTo(SignedElement o) {
		// Plain lexicographic String order on the URIs, so sorting groups and orders elements by
		// URI.
		return getURI().compareTo(o.getURI());
	}
	
	public boolean isOrgSign(){
		boolean result = false;
		// Every '#' is removed, so "#OGRN_123" becomes "OGRN_123" before the prefix test.
		String tmp = uri.replaceAll("#","");
		// Otherwise the text after "ELN_" must be exactly 12 characters: "ELN_123456789012" gives
		// true. Without "ELN_", indexOf is -1 and the text from index 3 onward is measured
		// instead.
		if(tmp.startsWith("OGRN_") || tmp.startsWith("REGNO_"))
			result=true;
		else if ((tmp.substring(tmp.indexOf("ELN_")+4, tmp.length())).length() == 12)
			result=true;
		return result;
	}

}
