/*
 * Signs one selected element of a SOAP message with a GOST 2012 256-bit key and verifies such
 * signatures inside WS-Security headers. A processor holds one certificate and private key, taken
 * either from a crypto container settings file or passed in directly. sign marks the target with a
 * wsu:Id and adds a new Security header holding an XML signature that references that Id, plus a
 * BinarySecurityToken with the certificate, and it signs last. verifyDoc first registers every
 * wsu:Id in the document as a DOM ID, then checks each Security header against the certificate in
 * its own token. The static block registers the algorithm URIs that both paths use.
 */
package ru.quarara.cryptopro.jcp.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.quarara.cryptopro.jcp.CryptoContainer;
import ru.quarara.cryptopro.jcp.crypt.CryptoContainerException;
import ru.quarara.cryptopro.jcp.sign.entity.SignedElement;

/**
 * Подпись WS-Security по ГОСТ Р 34.10-2012 (256) в формате обмена ЭЛН ФСС: один заголовок wsse:Security на каждого
 * actor.
 */
public class SOAPSignatureProcessor
{
    
    /**
     * Algorithm URI written into SignatureMethod; the static block maps it to the BouncyCastle JCA
     * name so the XML signature library can build a Signature for it.
     */
    public static final String SIGNATURE_URI = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256";
    /**
     * DigestMethod URI for the Reference, mapped in the static block to the GOST 2012 256-bit
     * MessageDigest.
     */
    public static final String DIGEST_URI = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256";
    
    /**
     * SOAP 1.1 envelope namespace; verifyDoc reads the actor attribute of each Security header
     * from it.
     */
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * ValueType shared by the certificate token and the KeyInfo reference that points at it.
     */
    private static final String X509_TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    private static final String BASE64_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    
    static
    {
        // Registers BouncyCastle so the JCA names mapped below resolve; Init.init sets up the XML
        // security library before its registries are changed.
        Security.addProvider(new BouncyCastleProvider());
        Init.init();
        JCEMapper.register(SIGNATURE_URI, new JCEMapper.Algorithm("", "GOST3411-2012-256WITHECGOST3410-2012-256", "Signature"));
        JCEMapper.register(DIGEST_URI, new JCEMapper.Algorithm("", "GOST3411-2012-256", "MessageDigest"));
        try
        {
            // Binds the signature URI to GostSignature; any failure here becomes
            // ExceptionInInitializerError, so the class cannot load and no processor can be built.
            SignatureAlgorithm.register(SIGNATURE_URI, GostSignature.class);
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Certificate that sign places in each BinarySecurityToken; verification ignores it and takes
     * the signer from the message instead.
     */
    private final X509Certificate certificate;
    
    private final Key key;
    
    public SOAPSignatureProcessor(String propertyFile, String alias, String storePassword, String keyPassword)
                    throws IOException, UnrecoverableEntryException, CertificateException, NoSuchAlgorithmException,
                    KeyStoreException, CryptoContainerException
    {
        // Looks up the private key entry in the container named by the settings file; the cast
        // assumes the entry holds an X.509 certificate.
        KeyStore.PrivateKeyEntry entry = CryptoContainer.getEntry(propertyFile, alias, storePassword, keyPassword);
        this.certificate = (X509Certificate) entry.getCertificate();
        this.key = entry.getPrivateKey();
    }
    
    public SOAPSignatureProcessor(X509Certificate certificate, Key key)
    {
        this.certificate = certificate;
        this.key = key;
    }
    
    /**
     * Подписывает узел, выбранный XPath, в новом заголовке wsse:Security для actor. Если XPath ничего не выбрал,
     * бросает XPathExpressionException.
     */
    public void sign(SOAPMessage message, String signedNodeXPath, String referenceDataCode, String actor,
                    String referenceCertificateCode) throws Exception
    {
        // Everything is built on the envelope's owner DOM, so the SOAPMessage itself receives the
        // new header and the Id attributes.
        SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
        Document document = envelope.getOwnerDocument();
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Prefixes in signedNodeXPath resolve only from the document root's declarations, e.g. S
        // in /S:Envelope/S:Body when the envelope declares xmlns:S.
        xpath.setNamespaceContext(new DocumentNamespaces(document));
        // Only the first selected node is signed; a result that is not an element fails this cast.
        Element signedNode = (Element) xpath.evaluate(signedNodeXPath, document, XPathConstants.NODE);
        if (signedNode == null)
        {
            throw new XPathExpressionException("Nothing selected by " + signedNodeXPath);
        }
        // The Id must be set and registered before addDocument and sign, which resolve "#" +
        // referenceDataCode through the DOM.
        setWsuId(signedNode, referenceDataCode);
        
        SOAPHeader header = envelope.getHeader() == null ? envelope.addHeader() : envelope.getHeader();
        // A new Security header is added on every call, so signing twice with two actors leaves
        // two headers, each with its own signature and token.
        SOAPHeaderElement security = header.addHeaderElement(new QName(WSSE_NS, "Security", "wsse"));
        security.setActor(actor);
        
        // The empty base URI allows only same-document references; SignedInfo is canonicalized
        // with exclusive c14n without comments.
        XMLSignature signature = new XMLSignature(document, "", SIGNATURE_URI, Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        // The Signature element is attached to the header before the reference is added, so it
        // lives in the same document it signs.
        security.appendChild(signature.getElement());
        Transforms transforms = new Transforms(document);
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        // One reference to the marked node, digested with GOST 2012 256 after exclusive
        // canonicalization.
        signature.addDocument("#" + referenceDataCode, transforms, DIGEST_URI);
        
        Element tokenReference = document.createElementNS(WSSE_NS, "wsse:SecurityTokenReference");
        Element reference = document.createElementNS(WSSE_NS, "wsse:Reference");
        reference.setAttributeNS(null, "URI", "#" + referenceCertificateCode);
        reference.setAttributeNS(null, "ValueType", X509_TOKEN);
        tokenReference.appendChild(reference);
        // KeyInfo carries no certificate itself; it points by URI to the BinarySecurityToken built
        // next.
        signature.getKeyInfo().addUnknownElement(tokenReference);
        
        Element token = document.createElementNS(WSSE_NS, "wsse:BinarySecurityToken");
        token.setAttributeNS(null, "EncodingType", BASE64_ENCODING);
        token.setAttributeNS(null, "ValueType", X509_TOKEN);
        // The token's wsu:Id equals the reference URI without the hash, which ties KeyInfo to this
        // certificate.
        setWsuId(token, referenceCertificateCode);
        // DER certificate as a single Base64 line; verifyHeader decodes this text back into the
        // signer certificate.
        token.setTextContent(Base64.encodeBytes(certificate.getEncoded(), Base64.DONT_BREAK_LINES));
        security.appendChild(token);
        
        // Signing comes last, once the token and header are in place; any later change to the
        // signed node invalidates its digest.
        signature.sign(key);
    }
    
    /**
     * Проверяет подписи в заголовках wsse:Security; если actor задан, только в заголовке этого actor.
     */
    public ArrayList<SignedElement> verifyDoc(Document document, String actor)
    {
        // Walks all elements in document order and declares each wsu:Id an ID attribute, because a
        // parsed document does not treat wsu:Id as an ID and the "#..." reference lookup would
        // otherwise fail.
        NodeList identified = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < identified.getLength(); i++)
        {
            Element element = (Element) identified.item(i);
            if (element.hasAttributeNS(WSU_NS, "Id"))
            {
                element.setIdAttributeNS(WSU_NS, "Id", true);
            }
        }
        ArrayList<SignedElement> result = new ArrayList<SignedElement>();
        NodeList headers = document.getElementsByTagNameNS(WSSE_NS, "Security");
        for (int i = 0; i < headers.getLength(); i++)
        {
            Element security = (Element) headers.item(i);
            // getAttributeNS returns an empty string when the attribute is absent, and
            // verifyHeader reports that as a missing actor.
            String headerActor = security.getAttributeNS(SOAP_NS, "actor");
            // A null actor checks every header; otherwise only exact string matches are checked,
            // and results keep the document order of the headers.
            if (actor == null || actor.equals(headerActor))
            {
                result.add(verifyHeader(security, headerActor));
            }
        }
        return result;
    }
    
    /**
     * Returns true as soon as any Security header contains a ds:Signature anywhere inside it; the
     * signature itself is not checked.
     */
    public boolean isSigned(SOAPMessage message) throws SOAPException
    {
        NodeList headers = message.getSOAPPart().getEnvelope().getOwnerDocument().getElementsByTagNameNS(WSSE_NS, "Security");
        for (int i = 0; i < headers.getLength(); i++)
        {
            if (((Element) headers.item(i)).getElementsByTagNameNS(DS_NS, "Signature").getLength() > 0)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds one result per header and never throws: status is 1 only for a signature that checks
     * out, and each failure gives status 0 with a message. Checks run in a fixed order (actor,
     * token presence, certificate decoding, signature presence, cryptographic check), so a header
     * with several faults reports the first.
     */
    private SignedElement verifyHeader(Element security, String actor)
    {
        // Only the first Signature, its first Reference and its first SignatureValue are read; the
        // URI and value go into the result even when later checks fail.
        Element signatureElement = (Element) security.getElementsByTagNameNS(DS_NS, "Signature").item(0);
        Element referenceElement = signatureElement == null ? null
                        : (Element) signatureElement.getElementsByTagNameNS(DS_NS, "Reference").item(0);
        String uri = referenceElement == null ? null : referenceElement.getAttribute("URI");
        Element valueElement = signatureElement == null ? null
                        : (Element) signatureElement.getElementsByTagNameNS(DS_NS, "SignatureValue").item(0);
        String signatureValue = valueElement == null ? null : valueElement.getTextContent();
        if (actor == null || actor.isEmpty())
        {
            return new SignedElement(uri, actor, 0, SignErrors.ATTR_ACTOR_IS_NULL.getMessage(), signatureValue, null, null);
        }
        Element token = (Element) security.getElementsByTagNameNS(WSSE_NS, "BinarySecurityToken").item(0);
        if (token == null)
        {
            return new SignedElement(uri, actor, 0, SignErrors.TAG_BINARYSECURITYTOKEN_MISSING.getMessage(), signatureValue, null, null);
        }
        String cert = token.getTextContent();
        X509Certificate signer;
        try
        {
            // Any decode or parse error, e.g. a token body of AAAA that decodes to three bytes,
            // ends in TAG_X_509_EXCEPTION.
            signer = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Base64.decode(cert)));
        }
        catch (Exception e)
        {
            return new SignedElement(uri, actor, 0, SignErrors.TAG_X_509_EXCEPTION.getMessage(), signatureValue, cert, null);
        }
        if (signatureElement == null)
        {
            return new SignedElement(uri, actor, 0, SignErrors.TAG_SIGNATURE_MISSING.getMessage(), null, cert, signer);
        }
        try
        {
            // Checks SignedInfo and its reference digests against the public key from the
            // message's own token; whether that certificate is trusted is not decided here.
            if (new XMLSignature(signatureElement, "").checkSignatureValue(signer.getPublicKey()))
            {
                return new SignedElement(uri, actor, 1, SignErrors.VALID_SIGNATURE.getMessage(), signatureValue, cert, signer);
            }
            return new SignedElement(uri, actor, 0, SignErrors.INVALID_SIGNATURE.getMessage(), signatureValue, cert, signer);
        }
        catch (Exception e)
        {
            // Exceptions raised while checking, such as an unresolvable reference URI, are
            // appended to the message text.
            return new SignedElement(uri, actor, 0, SignErrors.CHECK_EXCEPTION.getMessage() + " " + e, signatureValue, cert, signer);
        }
    }
    
    /**
     * Ставит wsu:Id вместе с объявлением xmlns:wsu: каноникализация читает DOM как есть, и без объявления подпись не
     * проверится после записи сообщения.
     */
    private static void setWsuId(Element element, String id)
    {
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", WSU_NS);
        element.setAttributeNS(WSU_NS, "wsu:Id", id);
        // Registers the attribute as a DOM ID so the signature library can resolve "#" + id in
        // this same DOM during sign.
        element.setIdAttributeNS(WSU_NS, "Id", true);
    }
    
    /**
     * Префиксы XPath: объявленные на корне документа.
     */
    private static class DocumentNamespaces implements NamespaceContext
    {
        /**
         * Each lookup consults only the document root.
         */
        private final Document document;
        
        DocumentNamespaces(Document document)
        {
            this.document = document;
        }
        
        @Override
        public String getNamespaceURI(String prefix)
        {
            String uri = document.getDocumentElement().lookupNamespaceURI(prefix);
            // An undeclared prefix maps to the no-namespace URI, so an XPath step using it matches
            // only elements without a namespace.
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }
        
        @Override
        public String getPrefix(String namespaceURI)
        {
            return document.getDocumentElement().lookupPrefix(namespaceURI);
        }
        
        @Override
        public Iterator<String> getPrefixes(String namespaceURI)
        {
            return null;
        }
    }
    
    /**
     * ГОСТ Р 34.10-2012 / 34.11-2012 (256) для XML Signature: подпись BouncyCastle уже в виде, принятом в XML.
     */
    public static class GostSignature extends SignatureBaseRSA
    {
        /**
         * Instantiated by the XML signature library through the registration in the static block.
         */
        public GostSignature() throws XMLSignatureException
        {
            super();
        }
        
        @Override
        public String engineGetURI()
        {
            // Makes instances report SIGNATURE_URI instead of the inherited algorithm's URI.
            return SIGNATURE_URI;
        }
    }
}
