/*
 * Copies the identifying fields of an X509Certificate once, in the constructor, and exposes them
 * through getters. The subject and issuer distinguished names are turned into text and wrapped in
 * Principal objects.
 */
package ru.quarara.cryptopro.jcp.sign.entity;

import java.security.cert.X509Certificate;
import java.util.Date;

public class CertificateProperties {
	
	private final int version;
	private final String serialNumber;
	private final Principal subject; 
	private final Principal issuer;
	private final Date notBeforeDate;
	private final Date notAfterDate; 
	private final String signatureAlgName;
	
	public CertificateProperties (X509Certificate certificate) {
		this.version = certificate.getVersion();
		// BigInteger.toString(16) gives lowercase hex with no leading zeros, so serial 255 becomes
		// "ff".
		this.serialNumber = certificate.getSerialNumber().toString(16);
		this.notBeforeDate = certificate.getNotBefore();
		this.notAfterDate = certificate.getNotAfter();
		this.signatureAlgName = certificate.getSigAlgName();
		// A certificate without a subject DN leaves subject null, so getSubjectDN can return null;
		// the issuer below follows the same rule.
		if(certificate.getSubjectDN() != null) {
			String subjectDN = certificate.getSubjectDN().toString();
			this.subject = new Principal(subjectDN);
		}
		else {
			this.subject = null;
		}
		if(certificate.getIssuerDN() != null) {
			String issuerDN = certificate.getIssuerDN().toString();
			this.issuer = new Principal(issuerDN);
		}
		else {
			this.issuer = null;
		}
	}
	
	public int getVersion() {
		return version;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public Principal getSubjectDN() {
		return subject;
	}
	
	public Principal getIssuerDN() {
		return issuer;
	}
	
	public Date getNotBeforeDate() {
		return notBeforeDate;
	}
	
	public Date getNotAfterDate() {
		return notAfterDate;
	}
	
	public String getSignatoreAlgName() {
		return signatureAlgName;
	}
}
