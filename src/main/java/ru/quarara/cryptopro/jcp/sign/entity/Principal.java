/*
 * Turns a certificate distinguished-name string into key/value pairs and copies the values for a
 * fixed set of attribute keys into final fields read through getters. The constructor calls
 * parseDN once, then getValue once per key. An attribute missing from the string leaves its field
 * null.
 */
package ru.quarara.cryptopro.jcp.sign.entity;

import java.util.HashMap;
import java.util.StringTokenizer;

public class Principal {
	
	/**
	 * Every character of this string is a separator for StringTokenizer, and empty tokens between
	 * adjacent commas are skipped.
	 */
	private final static String STRING_DELIMITER = ","; 
	private final static String KEY_VALUE_DELIMITER = "="; //Разделитель пары ключ значение в строке
	
	//Ключи в поле subject и issuer сертификатов
	private final static String KEY_NAME = "CN";
	private final static String KEY_ORGANIZATION = "O";
	private final static String KEY_LOCATION = "L";
	private final static String KEY_COUNTRY = "C";
	private final static String KEY_EMAIL = "EMAILADDRESS";
	 
	private final static String KEY_OGRN = "OGRN";
	private final static String KEY_INN = "INN";
	private final static String KEY_NAME_PATR = "G";
	private final static String KEY_SURNAME = "SN";
	private final static String KEY_ROLE = "T";
	
	private final String name;
	private final String organization;
	private final String location;
	private final String country;
	private final String email;
	private final String ogrn;
	private final String inn;
	private final String name_patr;
	private final String surname; 
	private final String role; 
	
	/**
	 * Распарсинный Principal представляет собой более удобный для дальнейшего использования (чтения) вид Principal 
	 * @param dn - строка содержит значение Principal сертификата 
	 */
	public Principal(String dn){ 
		// The map is local to the constructor; only the values of the listed keys are kept, and
		// any other attributes in the string are dropped.
		HashMap <String, String> map = parseDN(dn);
		
		this.name = getValue(map, KEY_NAME);
		this.organization = getValue(map, KEY_ORGANIZATION);
		this.location = getValue(map, KEY_LOCATION);
		this.country = getValue(map, KEY_COUNTRY);
		this.email = getValue(map, KEY_EMAIL);
		this.ogrn = getValue(map, KEY_OGRN);
		this.inn = getValue(map, KEY_INN);
		this.name_patr = getValue(map, KEY_NAME_PATR); 
		this.surname = getValue(map, KEY_SURNAME);
		this.role = getValue(map, KEY_ROLE);
	}
	
	/**
	 * 
	 * @param dnString - Distinguish name   
	 * @return пары ключ-значение из DN
	 */
	private HashMap<String,String> parseDN(String dnString){
		HashMap<String,String> map = new HashMap<String,String>();						
		// Leading and trailing spaces are removed here; spaces around each key and value are
		// trimmed separately below.
		dnString = dnString.trim();
	
		// Example: "CN=User, O=\"Org\"" gives the tokens "CN=User" and " O=\"Org\"", which become
		// CN -> User and O -> Org.
		StringTokenizer tokenizer = new StringTokenizer(dnString, STRING_DELIMITER);
		
		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			StringTokenizer keyValueTokenizer = new StringTokenizer(token, KEY_VALUE_DELIMITER);
			// Only tokens that split into exactly two parts are kept. "T" gives one part, "a=b=c"
			// gives three, and "C=" gives one because the empty value is skipped, so all of these
			// are ignored.
			if(keyValueTokenizer.countTokens() ==2) {
				String key = keyValueTokenizer.nextToken().trim();
				String value = keyValueTokenizer.nextToken().trim();
				// A value that starts with a quote loses its first and last characters, so
				// "\"Org\"" becomes Org.
				if(value.indexOf("\"")==0)
					value= value.substring(1,value.length()-1);	
				System.out.println("key="+key+" | value="+value);
				// If a key appears twice, the later value overwrites the earlier one.
				map.put(key, value);
			}
		}
		return(map);
	}
	
	private String getValue(HashMap<String, String> map, String key) {
		
		String result = null;
		// A key that is not in the map yields null instead of throwing.
		if(map.get(key)!=null)
			result = map.get(key).toString();
		return result;
	}
	
	public String getName() {
		return name;
	}

	public String getOrganization() {
		return organization;
	}

	public String getLocation() {
		return location;
	}

	public String getCountry() {
		return country;
	}
	
	public String getEmail() {
		return email;
	}

	public String getOgrn() {
		return ogrn;
	}

	public String getInn() {
		return inn;
	}

	public String getNamePatr() {
		return name_patr;
	}

	public String getSurname() {
		return surname;
	}

	public String getRole() {
		return role;
	}
}
