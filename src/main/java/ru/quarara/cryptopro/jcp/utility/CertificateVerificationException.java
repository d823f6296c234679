/*
 * Checked exception that carries only a text message and no cause.
 */
package ru.quarara.cryptopro.jcp.utility;

public class CertificateVerificationException extends Exception {

    private static final long serialVersionUID = 2318424183510537410L;

    public CertificateVerificationException(String message) {
        super(message);
    }

}
