/*
 * Encrypts a whole XML document with a fresh GOST 28147 session key through Santuario's XMLCipher.
 * The session key is wrapped for the recipient certificate as a BouncyCastle
 * GostR3410-KeyTransport structure, placed base64-encoded in an EncryptedKey inside the
 * EncryptedData's KeyInfo. decrypt reverses this: it parses the transport structure from the first
 * EncryptedKey and derives a key-encryption key from the private key, the ephemeral public key and
 * the UKM. It then unwraps the session key and lets XMLCipher decrypt. The static initializer must
 * run before either method, because it registers the provider and the URI-to-cipher mapping both
 * methods rely on.
 */
package ru.quarara.cryptopro.jcp.crypt;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.CipherData;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.Gost2814789EncryptedKey;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.spec.GOST28147WrapParameterSpec;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JceAsymmetricKeyWrapper;
import org.bouncycastle.operator.jcajce.JceGenericKey;
import org.bouncycastle.util.Arrays;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.quarara.cryptopro.jcp.utility.SOAPUtility;

/**
 * Шифрование XML по ГОСТ 28147-89 с передачей сеансового ключа по ГОСТ Р 34.10-2012 (GostR3410-KeyTransport).
 */
public class CryptXML {

    /**
     * Written as the EncryptedData algorithm and mapped at class load to GOST28147/CFB/NoPadding,
     * which lets XMLCipher resolve it when encrypting and when decrypting.
     */
    public static final String CIPHER_URI = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gost28147";

    /**
     * Only recorded in the EncryptedKey's EncryptionMethod; decrypt does not read it.
     */
    public static final String TRANSPORT_URI = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2012-256";

    private static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    /**
     * Dotted OID string of the CryptoPro key wrap, used as the agreement's secret-key algorithm
     * and as the Cipher name in decrypt.
     */
    private static final String KEY_WRAP = CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyWrap.getId();

    static {
        Security.addProvider(new BouncyCastleProvider());
        Init.init();
        JCEMapper.register(CIPHER_URI, new JCEMapper.Algorithm("GOST28147", "GOST28147/CFB/NoPadding", "BlockEncryption"));
    }

    /**
     * Шифрует весь конверт документа на сертификате получателя; исходный документ не меняется.
     *
     * @return документ, корень которого - EncryptedData
     */
    public Document encrypt(Document document, X509Certificate recipientCertificate) throws Exception {
        Document result = SOAPUtility.newDocument();
        // Works on a deep copy in a new document because doFinal replaces the root element; the
        // caller's document stays unchanged.
        result.appendChild(result.importNode(document.getDocumentElement(), true));

        SecretKey sessionKey = KeyGenerator.getInstance("GOST28147").generateKey();
        // The wrapper's output is a DER GostR3410KeyTransport carrying the ephemeral public key
        // and UKM; decrypt parses these exact bytes back.
        byte[] transport = new JceAsymmetricKeyWrapper(recipientCertificate).setProvider("BC").generateWrappedKey(
                new JceGenericKey(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR28147_gcfb), sessionKey));

        XMLCipher cipher = XMLCipher.getInstance(CIPHER_URI);
        cipher.init(XMLCipher.ENCRYPT_MODE, sessionKey);
        // Base64 without line breaks keeps the CipherValue text on one line.
        EncryptedKey encryptedKey = cipher.createEncryptedKey(CipherData.VALUE_TYPE, Base64.encodeBytes(transport, Base64.DONT_BREAK_LINES));
        encryptedKey.setEncryptionMethod(cipher.createEncryptionMethod(TRANSPORT_URI));
        // Место сертификата отправителя (EncriptionManager.setMessageCert); до него - сертификат получателя
        KeyInfo certificateInfo = new KeyInfo(result);
        X509Data x509Data = new X509Data(result);
        x509Data.addCertificate(recipientCertificate);
        certificateInfo.add(x509Data);
        encryptedKey.setKeyInfo(certificateInfo);

        KeyInfo keyInfo = new KeyInfo(result);
        // martial serializes the EncryptedKey into an element of result; nesting it in the
        // EncryptedData's KeyInfo puts it where decrypt looks for the first EncryptedKey.
        keyInfo.addUnknownElement(cipher.martial(result, encryptedKey));
        EncryptedData encryptedData = cipher.getEncryptedData();
        encryptedData.setKeyInfo(keyInfo);
        // With content set to false, the whole root element is encrypted and replaced, so the
        // returned document's root is EncryptedData.
        return cipher.doFinal(result, result.getDocumentElement(), false);
    }

    /**
     * Расшифровывает документ, корень которого - EncryptedData.
     *
     * @return документ с расшифрованным конвертом в корне
     */
    public Document decrypt(Document encryptedDataDocument, PrivateKey privateKey) throws Exception {
        Element encryptedData = encryptedDataDocument.getDocumentElement();
        // Only the first EncryptedKey and its first CipherValue are used; if either is absent,
        // item(0) is null and the call on it throws a NullPointerException.
        Element transportValue = (Element) ((Element) encryptedData.getElementsByTagNameNS(XENC_NS, "EncryptedKey").item(0))
                .getElementsByTagNameNS(XENC_NS, "CipherValue").item(0);
        GostR3410KeyTransport transport = GostR3410KeyTransport.getInstance(Base64.decode(transportValue.getTextContent()));
        GostR3410TransportParameters parameters = transport.getTransportParameters();
        byte[] ukm = parameters.getUkm();

        // The ephemeral key arrives as SubjectPublicKeyInfo; its DER encoding is exactly the X.509
        // form that X509EncodedKeySpec expects.
        PublicKey ephemeralKey = KeyFactory.getInstance("ECGOST3410-2012")
                .generatePublic(new X509EncodedKeySpec(parameters.getEphemeralPublicKey().getEncoded()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECGOST3410-2012-256");
        // The same UKM goes into the key agreement and the wrap parameters; both must match the
        // sender's values or the unwrap MAC check fails.
        agreement.init(privateKey, new UserKeyingMaterialSpec(ukm));
        agreement.doPhase(ephemeralKey, true);
        Cipher unwrapper = Cipher.getInstance(KEY_WRAP);
        unwrapper.init(Cipher.UNWRAP_MODE, agreement.generateSecret(KEY_WRAP),
                new GOST28147WrapParameterSpec(parameters.getEncryptionParamSet(), ukm));
        Gost2814789EncryptedKey wrapped = transport.getSessionEncryptedKey();
        // The wrap cipher takes the encrypted key followed by its MAC as one array, so the two
        // parts are concatenated in that order.
        Key sessionKey = unwrapper.unwrap(Arrays.concatenate(wrapped.getEncryptedKey(), wrapped.getMacKey()), "GOST28147", Cipher.SECRET_KEY);

        // No algorithm is given here; XMLCipher takes it from the EncryptionMethod inside the
        // EncryptedData, which resolves through the mapping registered at class load.
        XMLCipher cipher = XMLCipher.getInstance();
        cipher.init(XMLCipher.DECRYPT_MODE, sessionKey);
        // Decryption replaces the EncryptedData element inside the passed document, so the
        // caller's document is modified.
        return cipher.doFinal(encryptedDataDocument, encryptedData);
    }
}
