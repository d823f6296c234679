/*
 * Keeps one PKCS12 key entry in static state. The constructor records the settings-file path, and
 * init reads the keystore path, alias and password from that properties file. It then loads the
 * private key and certificate into static fields, which the two getters return. Because every
 * field is static, the most recently constructed instance sets the path for all callers, and the
 * getters return null until init succeeds. getEntry loads an entry from another settings file
 * without touching this state.
 */
package ru.quarara.cryptopro.jcp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.quarara.cryptopro.jcp.crypt.CryptoContainerException;
import ru.quarara.cryptopro.jcp.crypt.CryptoProErrors;

/**
 * Криптоконтейнер, названный в файле настроек: хранилище PKCS12 с ключом ГОСТ Р 34.10-2012 и его сертификатом
 * (замена контейнера КриптоПро, алгоритмы ГОСТ даёт BouncyCastle).
 */
public class CryptoContainer {

    /**
     * Property holding the keystore file path; it is read only inside loadEntry.
     */
    private static final String KEYSTORE_PROPERTY = "ru.quarara.cryptopro.jcp.cryptocontainer.keystore";

    private static final String ALIAS_PROPERTY = "ru.quarara.cryptopro.jcp.cryptocontainer.alias";

    private static final String PASSWORD_PROPERTY = "ru.quarara.cryptopro.jcp.cryptocontainer.password";

    /**
     * Overwritten by every constructor call and read by init.
     */
    public static String DEFAULT_CRYPTO_PROPERTIES;

    public static String DEFAULT_ALIAS;

    /**
     * init uses this single value both as the keystore password and as the key-entry password.
     */
    public static String DEFAULT_PASSWORD;

    private static PrivateKey privateKey;

    private static X509Certificate certificate;

    static {
        // Runs once at class load, before any keystore is opened; addProvider does nothing when a
        // provider of the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * @param propertyFile файл настроек контейнера
     */
    public CryptoContainer(String propertyFile) {
        DEFAULT_CRYPTO_PROPERTIES = propertyFile;
    }

    /**
     * Загружает ключ и сертификат контейнера из файла настроек.
     *
     * @return false, если файл настроек не задан
     * @throws CryptoContainerException файл настроек не найден или не читается, хранилище не загружено
     */
    public static boolean init() throws CryptoContainerException {
        // A null path means no constructor call has set it; the key and certificate fields stay as
        // they were.
        if (DEFAULT_CRYPTO_PROPERTIES == null) {
            return false;
        }
        Properties props = loadProperties(DEFAULT_CRYPTO_PROPERTIES);
        // A missing alias or password property yields null; the null then fails inside loadEntry
        // and surfaces as the LOAD_KEYSSTORE_EXCEPTION below.
        DEFAULT_ALIAS = props.getProperty(ALIAS_PROPERTY);
        DEFAULT_PASSWORD = props.getProperty(PASSWORD_PROPERTY);
        try {
            KeyStore.PrivateKeyEntry entry = loadEntry(props, DEFAULT_ALIAS, DEFAULT_PASSWORD, DEFAULT_PASSWORD);
            privateKey = entry.getPrivateKey();
            certificate = (X509Certificate) entry.getCertificate();
        } catch (Exception e) {
            // Any failure while loading, whether I/O, a wrong password, a missing alias or a wrong
            // type, is reported with this one fixed message and no cause.
            throw new CryptoContainerException(CryptoProErrors.LOAD_KEYSSTORE_EXCEPTION.getMessage());
        }
        return true;
    }

    /**
     * Ключ и сертификат под псевдонимом alias в контейнере, названном в файле настроек.
     */
    public static KeyStore.PrivateKeyEntry getEntry(String propertyFile, String alias, String storePassword,
            String keyPassword) throws CryptoContainerException, IOException, CertificateException,
            NoSuchAlgorithmException, KeyStoreException, UnrecoverableEntryException {
        // Unlike init, this changes no static field and lets the keystore exceptions propagate
        // unchanged.
        return loadEntry(loadProperties(propertyFile), alias, storePassword, keyPassword);
    }

    public static PrivateKey getPrivateKey() {
        return privateKey;
    }

    public static X509Certificate getCertificate() {
        return certificate;
    }

    private static KeyStore.PrivateKeyEntry loadEntry(Properties props, String alias, String storePassword,
            String keyPassword) throws IOException, CertificateException, NoSuchAlgorithmException,
            KeyStoreException, UnrecoverableEntryException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // If the keystore property is absent, the null path makes FileInputStream throw a
        // NullPointerException.
        try (InputStream in = new FileInputStream(props.getProperty(KEYSTORE_PROPERTY))) {
            store.load(in, storePassword.toCharArray());
        }
        // KeyStore.getEntry returns null for an unknown alias, so the instanceof test below
        // rejects both a missing alias and a certificate-only entry.
        KeyStore.Entry entry = store.getEntry(alias, new KeyStore.PasswordProtection(keyPassword.toCharArray()));
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new KeyStoreException("No key under alias " + alias);
        }
        return (KeyStore.PrivateKeyEntry) entry;
    }

    private static Properties loadProperties(String propertyFile) throws CryptoContainerException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(propertyFile)) {
            props.load(in);
        } catch (FileNotFoundException e) {
            throw new CryptoContainerException(CryptoProErrors.FILE_NOT_FOUND_EXCEPTION.getMessage());
        } catch (IOException | IllegalArgumentException e) {
            throw new CryptoContainerException(CryptoProErrors.FILE_READ_EXCEPTION.getMessage());
        }
        return props;
    }
}
