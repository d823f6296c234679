/*
 * Tests CertificateVerifier against a small PKI built once: a self-signed trusted CA in a PKCS12
 * store, its CRL revoking serial 11 in a folder, and a settings file naming both. The fixture
 * points CryptoContainer.DEFAULT_CRYPTO_PROPERTIES at that file for the verifier to read, so a
 * test that changes it restores it afterwards. Each refusal checks that the exception message
 * begins with the expected CertificateErrors message.
 */
package ru.quarara.cryptopro.jcp.utility;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.quarara.cryptopro.jcp.CryptoContainer;
import ru.quarara.cryptopro.jcp.TestPki;
import ru.quarara.cryptopro.jcp.sign.CertificateErrors;

class CertificateVerifierTest {

    static final String CA = "CN=Доверенный УЦ, C=RU";
    /**
     * Common prefix of the verifier's setting keys.
     */
    static final String PREFIX = "ru.quarara.cryptopro.jcp.utility.certificateverifier.";

    static Path folder;

    static KeyPair ca;
    static X509Certificate caCert;

    /** Доверенный УЦ в хранилище, его CRL с отозванным сертификатом 11 в папке CRL, файл настроек с ними. */
    @BeforeAll
    static void trustStoreAndCrl(@TempDir Path dir) throws Exception {
        folder = dir;
        ca = TestPki.keyPair();
        // The CA certificate is self-signed with ca set to true and serial 1, and has no CRL
        // distribution point.
        caCert = TestPki.certificate(CA, ca.getPublic(), CA, ca.getPrivate(), 1, null, true);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("ca", caCert);
        try (OutputStream out = Files.newOutputStream(dir.resolve("trusted.p12"))) {
            store.store(out, "changeit".toCharArray());
        }
        Files.write(dir.resolve("ca.test_ca.crl"), TestPki.crl(caCert, ca.getPrivate(), 11).getEncoded());
        Path settings = dir.resolve("crypto.properties");
        // Trusted store file and password, a CRL folder path ending in a slash, and a store reload
        // interval.
        Files.writeString(settings, PREFIX + "jksfile=" + dir.resolve("trusted.p12") + "\n" + PREFIX + "jkspass=changeit\n"
                + PREFIX + "crlfolder=" + dir + "/\n" + PREFIX + "jksreloadtimer=3600\n");
        // Static and shared, so it stays set for every test in this class.
        CryptoContainer.DEFAULT_CRYPTO_PROPERTIES = settings.toString();
    }

    static X509Certificate issued(long serial, String crlUrl) throws Exception {
        // Each issued certificate gets a fresh key pair; only the serial and CRL URL vary.
        return TestPki.certificate("CN=Врач", TestPki.keyPair().getPublic(), CA, ca.getPrivate(), serial, crlUrl, false);
    }

    @Test
    void passesACertificateOfTheTrustedCaThatItsCrlDoesNotName() throws Exception {
        // Serial 10 is not on the CRL, so verify returns without throwing.
        CertificateVerifier.verify(issued(10, "http://ca.test/ca.crl"));
    }

    @Test
    void refusesRevokedUncheckableSelfSignedAndUntrustedCertificates() throws Exception {
        assertRefused(issued(11, "http://ca.test/ca.crl"), CertificateErrors.REVOKED_BY_CRL);
        // Points to a CRL that has no file in the folder, so revocation cannot be checked.
        assertRefused(issued(12, "http://ca.test/absent.crl"), CertificateErrors.CANT_FIND_CRL_FILE);
        KeyPair own = TestPki.keyPair();
        assertRefused(TestPki.certificate("CN=Сам", own.getPublic(), "CN=Сам", own.getPrivate(), 13, null, false),
                CertificateErrors.SELF_SIGNED_CERTIFICATE);
        KeyPair other = TestPki.keyPair();
        // Signed by a CA that is not in the store, so no path to a trusted anchor exists.
        assertRefused(TestPki.certificate("CN=Врач", TestPki.keyPair().getPublic(), "CN=Чужой УЦ", other.getPrivate(), 14, null, false),
                CertificateErrors.ERROR_BUILDING_CERT_PATH);
    }

    @Test
    void namesTheTrustedStoreThatCannotBeLoaded() throws Exception {
        String settings = CryptoContainer.DEFAULT_CRYPTO_PROPERTIES;
        // Settings naming a store file that does not exist, with no password.
        Path broken = Files.writeString(folder.resolve("broken.properties"), PREFIX + "jksfile=" + folder.resolve("absent.p12") + "\n");
        CryptoContainer.DEFAULT_CRYPTO_PROPERTIES = broken.toString();
        try {
            // Loading the store directly throws, while verify wraps the failure in its own
            // exception whose message names the missing file.
            assertThrows(RuntimeException.class, CertificateVerifier::loadStore);
            X509Certificate cert = issued(15, null);
            String message = assertThrows(CertificateVerificationException.class, () -> CertificateVerifier.verify(cert)).getMessage();
            assertTrue(message.startsWith(CertificateErrors.ERROR_VERIFFING_CERT.getMessage()) && message.contains("absent.p12"), message);
        } finally {
            // Restores the fixture's settings so the other tests still see the working store.
            CryptoContainer.DEFAULT_CRYPTO_PROPERTIES = settings;
        }
    }

    private static void assertRefused(X509Certificate cert, CertificateErrors error) {
        String message = assertThrows(CertificateVerificationException.class, () -> CertificateVerifier.verify(cert)).getMessage();
        // startsWith allows for details appended after the error message.
        assertTrue(message.startsWith(error.getMessage()), message);
    }
}
