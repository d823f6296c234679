/*
 * Tests encryption of a signed SOAP message for a second party and its decryption, with one
 * fixture built once and shared by all tests. The sender's key and certificate come from the
 * example settings file. The recipient, FSS here, is a fresh self-signed GOST pair, so only its
 * private key can decrypt. The last test edits the encrypted text so that FormatChecker reports
 * each error it names.
 */
package ru.quarara.cryptopro.jcp.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.quarara.cryptopro.jcp.CryptoContainer;
import ru.quarara.cryptopro.jcp.TestPki;
import ru.quarara.cryptopro.jcp.sign.SOAPWSSManager;
import ru.quarara.cryptopro.jcp.utility.FormatChecker;
import ru.quarara.cryptopro.jcp.utility.SOAPUtility;

class EncriptionManagerTest {

    static final String REQUEST = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header/><S:Body>"
            + "<ROW><NAME>Иванов Иван</NAME></ROW></S:Body></S:Envelope>";
    static final String MO = "http://eln.fss.ru/actor/mo/1027700000000";

    static SOAPWSSManager signer;
    static EncriptionManager sender;
    static KeyPair fss;
    static SOAPMessage signed;
    static SOAPMessage encrypted;

    /** Отправитель из файла настроек шифрует подписанное сообщение на сертификате второй стороны (ФСС). */
    @BeforeAll
    static void encrypt() throws Exception {
        // Signer and sender read the same settings, so the signature and the embedded sender
        // certificate come from one container.
        signer = new SOAPWSSManager("example/crypto.properties");
        sender = new EncriptionManager("example/crypto.properties");
        fss = TestPki.keyPair();
        // Self-signed: subject, issuer and signing key all belong to the FSS pair.
        X509Certificate fssCert = TestPki.certificate("CN=ФСС", fss.getPublic(), "CN=ФСС", fss.getPrivate(), 1, null, false);
        // The Body is signed before encryption with the MO actor, so verify finds that header
        // after decryption.
        signed = signer.sign(SOAPUtility.getSoapMessageFromString(REQUEST), "/S:Envelope/S:Body", "OGRN_1027700000000", MO, MO);
        encrypted = sender.encryptMessage(signed, fssCert);
    }

    @Test
    void decryptsForTheRecipientWithTheSendersCertificateAndTheSignatureIntact() throws Exception {
        assertNotNull(FormatChecker.checkXmlEncryptionFormat(encrypted));
        // The encrypted message carries the sender's certificate, which must equal the
        // container's.
        assertEquals(CryptoContainer.getCertificate(),
                sender.getCertFromMessage(encrypted.getSOAPPart().getEnvelope().getOwnerDocument()));

        // Round trip through text so that decryption works on a freshly parsed message, as a
        // receiver's would.
        String text = SOAPUtility.getStringFromSoapMessage(encrypted);
        SOAPMessage decrypted = new EncriptionManager(fss.getPrivate()).decryptMessage(SOAPUtility.getSoapMessageFromString(text));
        assertEquals("Иванов Иван", decrypted.getSOAPBody().getTextContent());
        // A signature made before encryption still checks after decryption, showing the Body came
        // back unchanged.
        assertEquals(1, signer.verify(decrypted, MO).get(0).getStatus());
    }

    @Test
    void refusesAnotherKeyAndEncryptionWithoutTheSendersCertificate() {
        // The sender's own key is not the recipient's, so it cannot decrypt.
        assertThrows(CryptoException.class, () -> sender.decryptMessage(encrypted));
        // A manager built from a private key alone has no certificate of its own to place in the
        // message, so encrypting fails.
        EncriptionManager keyOnly = new EncriptionManager(fss.getPrivate());
        assertThrows(CryptoException.class, () -> keyOnly.encryptMessage(signed, CryptoContainer.getCertificate()));
    }

    @Test
    void formatCheckerNamesWhatIsWrong() throws Exception {
        String text = SOAPUtility.getStringFromSoapMessage(encrypted);
        // The greedy match captures everything from the first EncryptedData start tag to the last
        // end tag; doubling it yields two EncryptedData elements.
        String data = text.replaceFirst("(?s).*(<xenc:EncryptedData .*</xenc:EncryptedData>).*", "$1");
        // A message that is only signed has no EncryptedData.
        assertFormat(SOAPUtility.getStringFromSoapMessage(signed), CryptoErrors.TAG_ENCRYPTED_DATA_MISSING);
        assertFormat(text.replace(data, data + data), CryptoErrors.TAG_ENCRYPTED_DATA_TO_MANY);
        assertFormat(text.replaceFirst("(?s)<xenc:EncryptedKey>.*</xenc:EncryptedKey>", ""), CryptoErrors.TAG_ENCRYPTEDKEY_MISSING);
        // The greedy prefix reaches the last CipherValue, so only that element's content is
        // erased.
        assertFormat(text.replaceFirst("(?s)(.*<xenc:CipherValue>)[^<]*", "$1"), CryptoErrors.TAG_CIPHERVALUE_EMPTY);
    }

    private static void assertFormat(String xml, CryptoErrors error) throws Exception {
        SOAPMessage message = SOAPUtility.getSoapMessageFromString(xml);
        assertEquals(error.getMessage(), assertThrows(CryptoException.class, () -> FormatChecker.checkXmlEncryptionFormat(message)).getMessage());
    }
}
