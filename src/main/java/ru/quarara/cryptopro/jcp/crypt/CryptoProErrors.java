/*
 * Holds three fixed texts: a settings file not found, a settings file that cannot be read, and a
 * key store that fails to load. Each is read through getMessage.
 */
package ru.quarara.cryptopro.jcp.crypt;

public enum CryptoProErrors {

	FILE_NOT_FOUND_EXCEPTION("Не найдены настройки криптоконтейнера"),
	
	FILE_READ_EXCEPTION("Ошибка чтения файла настроек"),
	
	LOAD_KEYSSTORE_EXCEPTION("Ошибка загрузки хранилища");
	
	private final String message;

	private CryptoProErrors(String errMessage) {
		this.message = errMessage;
	}

	public String getMessage(){
		return message;
	}
}
