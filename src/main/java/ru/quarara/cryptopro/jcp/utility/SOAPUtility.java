/*
 * Converts between XML text, DOM documents and SAAJ SOAP messages. newDocument creates empty
 * namespace-aware documents, and getByteValue serializes a DOM as UTF-8. replaceSOAPBody parses
 * text into a SOAPMessage under a caller-chosen charset. The two string helpers round-trip
 * messages through UTF-8 via replaceSOAPBody and SOAPMessage.writeTo.
 */
package ru.quarara.cryptopro.jcp.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.quarara.cryptopro.jcp.crypt.CryptoException;

public class SOAPUtility {

	/**
	 * @return новый пустой документ с поддержкой пространств имён
	 */
	public static Document newDocument() throws CryptoException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps imported elements' namespaces intact and makes
			// namespace-based lookups such as getElementsByTagNameNS work.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Configuration failure is rethrown as CryptoException, so callers handle one checked
			// type.
			throw new CryptoException(e);
		}
	}

	/**
	 * @return документ, записанный в UTF-8
	 */
	public static byte[] getByteValue(Document document) throws TransformerException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The declared encoding matches the bytes written; no indentation is requested, so
		// existing whitespace is left unchanged.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * Собирает SOAP-сообщение из текста (например, расшифрованного сообщения).
	 *
	 * @param xml текст сообщения
	 * @param encoding кодировка, в которой текст передаётся разборщику
	 */
	public static SOAPMessage replaceSOAPBody(String xml, String encoding) throws SOAPException, IOException {
		MimeHeaders headers = new MimeHeaders();
		// The header charset and the getBytes charset are the same name, so the parser decodes
		// exactly what was encoded; an unknown name fails in getBytes with
		// UnsupportedEncodingException.
		headers.addHeader("Content-Type", "text/xml; charset=" + encoding);
		SOAPMessage message = MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(xml.getBytes(encoding)));
		// Разбираем сообщение сразу, чтобы ошибка формата проявилась здесь
		message.getSOAPPart().getEnvelope();
		return message;
	}

	public static String getStringFromSoapMessage(SOAPMessage message) throws SOAPException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		// Decoding as UTF-8 matches the charset getSoapMessageFromString uses for parsing.
		return out.toString(StandardCharsets.UTF_8);
	}

	public static SOAPMessage getSoapMessageFromString(String xml) throws SOAPException, IOException {
		// Text is always handed to the parser as UTF-8 here.
		return replaceSOAPBody(xml, "UTF-8");
	}
}
