/*
 * Holds fixed Russian-language messages for certificate checks on electronic signatures, each read
 * through getMessage. The first three constants are not errors but reusable fragments. Later
 * constants build their text by joining those fragments' messages while the enum initialises, so
 * every string is final once the class loads.
 */
package ru.quarara.cryptopro.jcp.sign;

public enum CertificateErrors
{
    
    /**
     * Each fragment starts with a space so it can be appended directly. Fragments must stay
     * declared before the constants that use them, because enum constants are created in
     * declaration order.
     */
    CONTACT_ADMIN(" Обратитесь к разработчику программного обеспечения, на котором осуществлялось подписание данных."),
    CONTACT_FSS(" Обратитесь в службу поддержки ФСС"),
    MESS_TO_REPORT(" Cообщив следующую информацию:"),
    
    SELF_SIGNED_CERTIFICATE("В ЭП не может быть использован самозаверенный сертификат."),
    SELF_SIGNED_CA_CERTIFICATE("В ЭП использован сертификат выданный удостоверяющим центром "
                    + " не входящим в список доверенных УЦ ФСС."),
    /**
     * Unlike the other error constants, this text ends in a trailing space and has no contact
     * fragment appended.
     */
    ERROR_BUILDING_CERT_PATH(
                    "При проверке сертификата ЭП произошла ошибка. Ошибка построение цепочки сертификатов "),
                    
    ERROR_VERIFFING_CERT(
                    "При проверке сертификата ЭП произошла ошибка. Ошибка проверки сертификата."
                                    + CONTACT_ADMIN.getMessage() + MESS_TO_REPORT.getMessage()),
    REVOKED_BY_CRL("Сертификат, использованный в ЭП, найден в списке отозванных сертификатов " + CONTACT_ADMIN.getMessage()
                    + MESS_TO_REPORT.getMessage()),
                    
    CANT_FIND_CRL_FILE("При проверке сертификата ЭП произошла ошибка."
                    + " Не удалось найти/получить доступ к списки отозванных сертификатов УЦ." + CONTACT_FSS.getMessage()),
                    
    CANT_VERIFY_CRL("При проверке сертификата ЭП произошла ошибка. "
                    + "Не удалось проверить сертификат по списку отозванных сертификатов УЦ. " + CONTACT_FSS.getMessage()
                    + MESS_TO_REPORT.getMessage());
                    
    /**
     * Set once per constant from the constructor argument.
     */
    private final String message;
    
    CertificateErrors(String message)
    {
        this.message = message;
    }
    
    public String getMessage()
    {
        return this.message;
    }
}
