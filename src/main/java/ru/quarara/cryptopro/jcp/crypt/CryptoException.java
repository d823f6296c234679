/*
 * Checked exception whose constructors turn a caught exception into a readable message. The
 * Exception constructor matches the exact message text against known library messages and
 * substitutes the matching CryptoErrors text, otherwise keeping the message plus the cause. The
 * Throwable constructor maps only one case. Neither constructor keeps the original as the cause,
 * only its text.
 */
package ru.quarara.cryptopro.jcp.crypt;

public class CryptoException extends Exception {

    private static final long serialVersionUID = -4198215000280490244L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Exception e) {
        super(getExceptionMessage(e));
    }

    /**
     * The compiler picks this overload only when the argument's static type is Throwable rather
     * than Exception, since the Exception overload is more specific.
     */
    public CryptoException(Throwable e) {
        super(getExceptionCause(e));
    }

    private static String getExceptionCause(Throwable cause) {
        System.out.println(cause);
        System.out.println(cause.getMessage() + " " + cause.getCause());
        // Throwable.toString gives the class name, then ': ' and the message when one exists, so
        // this case matches only an InvalidKeyException with a null message.
        switch (cause.toString()) {
            case ("java.security.InvalidKeyException"):
                return CryptoErrors.INVALID_KEY_EXCEPTION.getMessage();
            default:
                return cause.getMessage();

        }
    }

    private static String getExceptionMessage(Exception e) {
        // Switching on a null string throws NullPointerException, so a missing message is handled
        // first; with no cause either, the result is the text "null null".
        if (e.getMessage() == null) {
            return e.getMessage() + " " + e.getCause();
        }
        // Each case compares the whole message exactly, so any other wording falls to the default.
        switch (e.getMessage()) {
            case ("No Key Encryption Key loaded and cannot determine using key resolvers"):
                return CryptoErrors.NO_KEY_ENCRYPTION_LOADED.getMessage();
            case ("It should be divisible by four"):
                return CryptoErrors.BASE64_DECODING_DIVISIBLE.getMessage();
            case ("Unable to create envelope from given source: "):
                // For a cause printing as X, the result is the envelope prefix, then X, then the
                // developer advice.
                return CryptoErrors.UNABLE_TO_CREATE_ENVELOPE.getMessage() + e.getCause() + CryptoErrors.CONTACT_DEVELOPER.getMessage();
            default:
                return e.getMessage() + " " + e.getCause();

        }
    }

}
