/*
 * Holds user messages for checking signatures on OASIS-format messages, each read through
 * getMessage. The first two constants are reusable fragments that are joined into later constants'
 * texts during enum initialisation.
 */
package ru.quarara.cryptopro.jcp.sign;

public enum SignErrors
{
    /**
     * These stay first because later constants read their messages while being constructed. Each
     * fragment begins with a space so it can be appended directly.
     */
    CONTACT_DEVELOPER(" Обратитесь к разработчику программного обеспечения, на котором осуществлялось шифрование данных."),
    MESS_TO_REPORT(" Сообщите следующую информацию:"),
    
    TAG_BINARYSECURITYTOKEN_MISSING(
                    "Сообщение не соответствует формату OASIS. Отсутствует элемент BinarySecurityToken."
                                    + CONTACT_DEVELOPER.getMessage()),
    TAG_X_509_EXCEPTION("Не удалось найти сертификат для проверки ЭП. "
                    + "Элемент BinarySecurityToken отсутствует или повреждён." + CONTACT_DEVELOPER.getMessage()),
                    
    TAG_SIGNATURE_MISSING(
                    "Сообщение не соответствует формату OASIS. Отсутствует элемент Signature." + CONTACT_DEVELOPER.getMessage()),
                    
    INVALID_SIGNATURE("ЭП недействительна." + CONTACT_DEVELOPER.getMessage()),
    
    /**
     * Reports success rather than an error, so it carries no contact fragment.
     */
    VALID_SIGNATURE("ЭП действительна"),
    
    CHECK_EXCEPTION(
                    "При проверке ЭП произошла неизвестная ошибка." + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage()),
                    
    ATTR_ACTOR_IS_NULL(
                    "Неверный формат сообщения. Обнаружен пустое значение атрибута Actor." + CONTACT_DEVELOPER.getMessage());
    private final String message;
    
    SignErrors(String message)
    {
        this.message = message;
    }
    
    public String getMessage()
    {
        return this.message;
    }
}
