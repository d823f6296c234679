/*
 * Holds the fixed user-facing texts reported when decrypting or encrypting an XML Encryption
 * message fails, each read through getMessage. Two constants are fragments: advice to contact the
 * software developer and a lead-in asking for a report. Most other constants join a general
 * prefix, those two fragments and a detail naming the missing, repeated or empty element.
 * CryptoException maps certain exact library messages onto some of these texts.
 */
package ru.quarara.cryptopro.jcp.crypt;

public enum CryptoErrors {
	
	/**
	 * Starts with a space so it can be appended straight after a sentence ending in a period.
	 */
	CONTACT_DEVELOPER(" Обратитесь к разработчику программного обеспечения, на котором осуществлялось шифрование данных."),

	MESS_TO_REPORT(" Cообщите следующую информацию:"),

	NO_KEY_ENCRYPTION_LOADED("Не удалось расшифровать сообщение. Возможно сообщение зашифровано на ключе отличном от ключа уполномоченного лица ФСС. Проверьте правильность и актуальность ключа уполномоченного лица ФСС."),

	/**
	 * Enum constants are built in declaration order, so CONTACT_DEVELOPER and MESS_TO_REPORT
	 * already exist here; naming a constant declared further down by its simple name would be an
	 * illegal forward reference.
	 */
	BASE64_DECODING_DIVISIBLE("Не удалось расшифровать сообщение. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + "Некорректное значение CipherValue."),

	TAG_ENCRYPTED_DATA_MISSING("Сообщение не соответствует формату XML Encryption. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Отсутствует элемент EncryptedData"),

	TAG_ENCRYPTEDKEY_MISSING("Сообщение не соответствует формату XML Encryption. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Отсутствует элемент EncryptedKey"),

	TAG_CIPHERDATA_MISSING("Сообщение не соответствует формату XML Encryption. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Отсутствует элемент CipherData"),

	TAG_ENCRYPTED_DATA_TO_MANY("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Обнаружено несколько элементов EncryptedData"),

	TAG_ENCRYPTEDKEY_TO_MANY("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Обнаружено несколько элементов EncryptedKey"),

	TAG_X509CERTIFICATE_MISSING("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Отсутствует элемент X509Certificate (Сертификат отправителя)"),

	TAG_X509CERTIFICATE_TO_MANY("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Обнаружено несколько элементов X509Certificate (Сертификат отправителя)"),

	TAG_X509CERTIFICATE_EMPTY("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Обнаружено пустое значение элемента X509Certificate(Сертификат отправителя)"),

	TAG_CIPHERDATA_TO_MANY("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Обнаружено несколько элементов CipherData"),

	TAG_CIPHERVALUE_MISSING("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Отсутствует элемент CipherValue"),

	TAG_CIPHERVALUE_TO_MANY("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Обнаружено несколько элементов CipherValue"),

	TAG_CIPHERVALUE_EMPTY("Неверный формат сообщения. " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + " Обнаружено пустое значение элемента CipherValue"),

	/**
	 * Ends with a colon and space because CryptoException appends the underlying cause right after
	 * it, then CONTACT_DEVELOPER again.
	 */
	UNABLE_TO_CREATE_ENVELOPE("Неверный формат сообщения  " + CONTACT_DEVELOPER.getMessage() + MESS_TO_REPORT.getMessage() + ": "),

	INVALID_KEY_EXCEPTION("Не удалось зашифровать сообщение на приложенном сертификате получателя. Проверьте что сертификат позволяет выполнять операцию шифрования данных.");

	/**
	 * Fixed at construction; getMessage returns it unchanged.
	 */
	private final String message;

	private CryptoErrors(String errMessage) {
		this.message = errMessage;
	}

	public String getMessage(){
		return message;
	}
}
