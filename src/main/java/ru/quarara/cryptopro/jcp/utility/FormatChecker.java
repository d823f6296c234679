/*
 * Validates a SOAP message that carries XML Encryption data and returns its single EncryptedData
 * element copied into a new standalone document. The checks go down from EncryptedData. Beneath it
 * there must be one EncryptedKey and one non-empty X509Certificate, and one CipherData holding one
 * non-empty CipherValue inside the key. EncryptedData also needs one direct CipherData child with
 * its own non-empty CipherValue. Each failure throws CryptoException carrying a CryptoErrors
 * message, and a SOAPException from reading the envelope is wrapped the same way.
 */
package ru.quarara.cryptopro.jcp.utility;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.quarara.cryptopro.jcp.crypt.CryptoErrors;
import ru.quarara.cryptopro.jcp.crypt.CryptoException;

public class FormatChecker {

	/**
	 * Проводит форматный контроль XML файла, содержащего EncryptedData. Файл должен содержать один EncryptedData, включающий
	 * 
	 * 1. X509Certificate
	 * 
	 * 2. EncryptedKey
	 * 
	 * 2.1. CipherData
	 * 
	 * 2.1.1. CipherValue
	 * 
	 * 3. CipherData
	 * 
	 * 3.1 CipherValue
	 * 
	 * @param message
	 *            Сообщение для проверки
	 * @return Документ содержащий EncryptedData
	 * @throws CryptoException
	 */
	public static Document checkXmlEncryptionFormat(SOAPMessage message) throws CryptoException {
		Document messageDocument = null;
		Document targetDocument = SOAPUtility.newDocument();
		
		try {
			// The owner document of the envelope gives namespace-aware searches over the whole
			// message tree.
			messageDocument = message.getSOAPPart().getEnvelope().getOwnerDocument();

		/* 1. Тэг EncryptedData (1 шт. н/ б) */
		NodeList encryptedDataElement = messageDocument.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#","EncryptedData");
		// getElementsByTagNameNS counts all descendants, so nested EncryptedData elements also
		// count toward the limit of one.
		if (encryptedDataElement.getLength() < 1)
			throw new CryptoException(CryptoErrors.TAG_ENCRYPTED_DATA_MISSING.getMessage());
		if (encryptedDataElement.getLength() > 1)
			throw new CryptoException(CryptoErrors.TAG_ENCRYPTED_DATA_TO_MANY.getMessage());
		
		// Возвращаем только найденный EncryptedData в отдельном документе
		Node encryptedData = encryptedDataElement.item(0);
		// importNode makes a deep copy owned by targetDocument and leaves the message unchanged.
		// Appending a node from another document directly would raise a DOM wrong-document error.
		Node copiedNode = targetDocument.importNode(encryptedData, true);
		targetDocument.appendChild(copiedNode);

		/* 2. Тэг EncryptedKey (1 шт. н/ б) */
		NodeList EncryptedKeyElement = ((Element) encryptedDataElement.item(0)).getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
		// The search covers the whole EncryptedData subtree, so one EncryptedKey at any depth
		// passes.
		if (EncryptedKeyElement.getLength() < 1)
			throw new CryptoException(CryptoErrors.TAG_ENCRYPTEDKEY_MISSING.getMessage());
		if (EncryptedKeyElement.getLength() > 1)
			throw new CryptoException(CryptoErrors.TAG_ENCRYPTEDKEY_TO_MANY.getMessage());
		
		/* 3. Тэг X509Certificate (1 шт., не пустой) */
		NodeList x509CertificateNode = ((Element) encryptedDataElement.item(0)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
		// X509Certificate is looked up in the xmldsig namespace, not xmlenc, anywhere under
		// EncryptedData.
		if (x509CertificateNode.getLength() < 1)
			throw new CryptoException(CryptoErrors.TAG_X509CERTIFICATE_MISSING.getMessage());
		if (x509CertificateNode.getLength() > 1)
			throw new CryptoException(CryptoErrors.TAG_X509CERTIFICATE_TO_MANY.getMessage());
		// getTextContent keeps whitespace, so a certificate holding only spaces or newlines passes
		// this emptiness test.
		if ((x509CertificateNode.item(0).getTextContent() == null) || x509CertificateNode.item(0).getTextContent().isEmpty())
			throw new CryptoException(CryptoErrors.TAG_X509CERTIFICATE_EMPTY.getMessage());

		/*3.1 Тэг CipherData в EncrytedKey (1 шт. н/ б) */
		NodeList CipherDataNode = ((Element) EncryptedKeyElement.item(0)).getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherData");
		// This search is limited to the EncryptedKey subtree, so the payload's CipherData outside
		// the key is not counted here.
		if (CipherDataNode.getLength() < 1)
			throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_MISSING.getMessage());
		if (CipherDataNode.getLength() > 1)
			throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_TO_MANY.getMessage());
		/*3.1.1 Тэг CipherValue в EncrytedKey (1 шт. н/ б, не пустой) */
		NodeList CipherValueNode = ((Element) CipherDataNode.item(0)).getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherValue");
		if (CipherValueNode.getLength() < 1)
			throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_MISSING.getMessage());
		if (CipherValueNode.getLength() > 1)
			throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_TO_MANY.getMessage());
		if ((CipherValueNode.item(0).getTextContent() == null) || CipherValueNode.item(0).getTextContent().isEmpty())
			throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_EMPTY.getMessage());

		/* 4. Тэг CipherData в EncryptedData (1 шт. н/ б) */
		Node cipherDataElem = null;
		// Only direct children are scanned, because a subtree search would also find the
		// CipherData inside EncryptedKey and report two.
		NodeList encryptedDataChild = encryptedDataElement.item(0).getChildNodes(); // EncryptedData childs
		for (int i = 0; i < encryptedDataChild.getLength(); i++) {
			System.out.println(encryptedDataChild.item(i).getNodeName());
			// Matching is on node name regardless of namespace, so "xenc:CipherData" matches while
			// "#text" nodes never do. A second match throws the TO_MANY error.
			if (encryptedDataChild.item(i).getNodeName().contains("CipherData")) {
				System.out.println("CipherData");
				if (cipherDataElem != null)
					throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_TO_MANY.getMessage());
				else
					cipherDataElem = encryptedDataChild.item(i);
			}
		}
		if (cipherDataElem == null)
			throw new CryptoException(CryptoErrors.TAG_CIPHERDATA_MISSING.getMessage());

		/* 4.1. Тэг CipherValue в EncryptedData (1 шт. н/ б, не пустой) */
		CipherValueNode = ((Element) cipherDataElem).getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherValue");
		// CipherValueNode is reused here for the payload's CipherData, with the same
		// one-and-not-empty rule as for the key.
		if (CipherValueNode.getLength() < 1)
			throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_MISSING.getMessage());
		if (CipherValueNode.getLength() > 1)
			throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_TO_MANY.getMessage());
		if ((CipherValueNode.item(0).getTextContent() == null) || CipherValueNode.item(0).getTextContent().isEmpty())
			throw new CryptoException(CryptoErrors.TAG_CIPHERVALUE_EMPTY.getMessage());

		// The copy is returned only after every check has passed; on any earlier throw it is
		// dropped.
		return targetDocument;
		
		} catch (SOAPException e) {
			throw new CryptoException(e);
		}
	}
}
