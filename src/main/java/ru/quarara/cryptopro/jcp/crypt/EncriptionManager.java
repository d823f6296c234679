package ru.quarara.cryptopro.jcp.crypt;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.quarara.cryptopro.jcp.CryptoContainer;
import ru.quarara.cryptopro.jcp.utility.FormatChecker;
import ru.quarara.cryptopro.jcp.utility.SOAPUtility;

/**
 * Holds a key, a certificate or both. Encryption writes the held certificate into the output and
 * decryption uses the held key, so each direction needs its own half set.
 */
public class EncriptionManager {

    private static final int RND_LENGTH = 8;

    private static final String CIPHER_ALG = "GOST28147/CFB/NoPadding";

    private final PrivateKey privateKey;

    private final X509Certificate privateCert;

    /**
     * Instantiates a new encription manager.
     *
     * @param propertyFile the container property file
     * @throws CryptoContainerException the crypto container exception
     */
    public EncriptionManager(String propertyFile)
            throws CryptoContainerException {
        // Загрузка данных для инициализации
        new CryptoContainer(propertyFile);
        // Инициализация
        CryptoContainer.init();
        // Инициализация закрытого ключа
        privateKey = CryptoContainer.getPrivateKey();
        // Получение сертификата
        privateCert = CryptoContainer.getCertificate();
    }

    /**
     * Instantiates a new encription manager.
     *
     * @param privateKey the private key
     */
    public EncriptionManager(PrivateKey privateKey) {
        // Key-only instance: privateCert stays null, so encryptMessage fails inside setMessageCert
        // and the caller gets a CryptoException.
        this.privateKey = privateKey;
        this.privateCert = null;
    }

    /**
     * Instantiates a new encription manager.
     *
     * @param privateCert the private cert
     */
    public EncriptionManager(X509Certificate privateCert) {
        // Certificate-only instance: privateKey stays null, and decryptMessage passes that null on
        // to CryptXML.decrypt.
        this.privateKey = null;
        this.privateCert = privateCert;
    }

    /**
     * Encrypt message.
     *
     * @param message           the message
     * @param publicCertificate the public certificate
     * @return the SOAP message
     * @throws CryptoException the crypto exception
     */
    public SOAPMessage encryptMessage(SOAPMessage message, X509Certificate publicCertificate) throws CryptoException {
        try {
            // Получаем данные для шифрования
            Document srcDoc = message.getSOAPPart().getEnvelope().getOwnerDocument();
            // Шифруем сообщение
            CryptXML crypt = new CryptXML();
            // The recipient's certificate is used for encryption. The sender's own certificate is
            // written in afterwards by setMessageCert.
            Document docEnc = crypt.encrypt(srcDoc, publicCertificate);
            // Помещаем информацию о сертификате отправителя
            SOAPMessage dstMessage = setMessageCert(docEnc);
            return dstMessage;
        } catch (SOAPException e) {
            // Every failure, checked or not, is printed and rethrown wrapped in CryptoException,
            // so callers handle one exception type.
            e.printStackTrace();
            throw new CryptoException(e);
        } catch (CertificateException e) {
            e.printStackTrace();
            throw new CryptoException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CryptoException(e);
        }
    }

    /**
     * Decrypt message.
     *
     * @param message the message
     * @return the SOAP message
     * @throws CryptoException the crypto exception
     */
    public SOAPMessage decryptMessage(SOAPMessage message) throws CryptoException {
        // Используем валидатор
        try {
            Document enc = FormatChecker.checkXmlEncryptionFormat(message);
            CryptXML crypt = new CryptXML();
            Document decMess = crypt.decrypt(enc, privateKey);
            // The decrypted DOM is turned into bytes and read back as UTF-8. The same charset name
            // is given to replaceSOAPBody so the text is not decoded differently.
            String tmpMess = new String(SOAPUtility.getByteValue(decMess), "UTF-8");
            return SOAPUtility.replaceSOAPBody(tmpMess, "UTF-8");
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Gets the cert from message.
     *
     * @param doc the document
     * @return the cert from message
     * @throws CertificateException the certificate exception
     */
    public X509Certificate getCertFromMessage(Document doc) throws CertificateException {
        // Only the first xmldsig X509Certificate element is read. If there is none, item(0) is
        // null and getTextContent throws NullPointerException.
        X509Certificate certificate = null;
        // Ищем ноду
        Element elm = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0);
        // Получаем значение элемента
        String elmVal = elm.getTextContent();
        // Инициализируем процедуру получения сертификата
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(elmVal)));
        return certificate;
    }

    /**
     * Sets the message cert.
     *
     * @param doc the document
     * @return the SOAP message
     * @throws CertificateException the certificate exception
     * @throws SOAPException        the SOAP exception
     */
    public SOAPMessage setMessageCert(Document doc) throws CertificateException, SOAPException {
        // Получение данных о тэге X509Certificate
        Element elm = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0);
        // Заносим сертификат в параметры запроса
        elm.setTextContent(Base64.encodeBytes(privateCert.getEncoded()));
        // Преобразуем документ в сообщение
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage dstMessage = messageFactory.createMessage();
        // The whole document becomes the body of a new empty message, after its first
        // X509Certificate element was overwritten. A document without that element has already
        // failed with NullPointerException.
        dstMessage.getSOAPBody().addDocument(doc);
        // Возвращаем результат
        return dstMessage;
    }

}
