/*
 * Checked exception that holds only a message text and adds no fields or behaviour beyond
 * Exception.
 */
package ru.quarara.cryptopro.jcp.crypt;

public class CryptoContainerException extends Exception {

    private static final long serialVersionUID = -4198215000280490244L;

    public CryptoContainerException(String message) {
        super(message);
    }

}
