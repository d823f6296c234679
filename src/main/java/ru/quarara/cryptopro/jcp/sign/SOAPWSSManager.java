/*
 * Signs SOAP messages, checks their signatures and reports whether they are signed, all by
 * delegating to one SOAPSignatureProcessor. The processor is built once in a constructor, either
 * from a crypto property file passed through CryptoContainer or from a given certificate and key.
 * sign and verify catch every exception, print its stack trace and return null.
 */
package ru.quarara.cryptopro.jcp.sign;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

import ru.quarara.cryptopro.jcp.CryptoContainer;
import ru.quarara.cryptopro.jcp.crypt.CryptoContainerException;
import ru.quarara.cryptopro.jcp.sign.entity.SignedElement;
import ru.quarara.cryptopro.jcp.utility.SOAPUtility;

public class SOAPWSSManager
{
    
    SOAPSignatureProcessor processor = null;
    
    public SOAPWSSManager(String propertyFileName) throws IOException, UnrecoverableEntryException,
                    CertificateException, NoSuchAlgorithmException, KeyStoreException, ClassNotFoundException,
                    CryptoContainerException
    {
        // The static default is set before init is called, and it stays set for every later use of
        // CryptoContainer in the process, not just for this instance.
        CryptoContainer.DEFAULT_CRYPTO_PROPERTIES = propertyFileName;
        boolean isInit = CryptoContainer.init();
        if (!isInit)
        {
            throw new IOException("Property file not found");
        }
        
        // The same default password is passed for both of the last two parameters.
        processor = new SOAPSignatureProcessor(CryptoContainer.DEFAULT_CRYPTO_PROPERTIES, CryptoContainer.DEFAULT_ALIAS,
                        CryptoContainer.DEFAULT_PASSWORD, CryptoContainer.DEFAULT_PASSWORD);
        
    }
    
    public SOAPWSSManager(X509Certificate certificate, Key key)
    {
        processor = new SOAPSignatureProcessor(certificate, key);
    }
    
    public SOAPMessage sign(SOAPMessage message, String signedNodeXPath, String referenceDataCode, String actor,
                    String referenceCertificateCode)
    {
        SOAPMessage result = null;
        try
        {
            // Serializing to a string and parsing it back gives a separate message to sign, so the
            // caller's message is not changed.
            String xml = SOAPUtility.getStringFromSoapMessage(message);
            result = SOAPUtility.getSoapMessageFromString(xml);
            processor.sign(result, signedNodeXPath, referenceDataCode, actor, referenceCertificateCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including one partway through signing, yields null rather than a partly
            // signed copy.
            result = null;
        }
        
        return result;
    }
    
    public ArrayList<SignedElement> verify(SOAPMessage message, String actor)
    {
        ArrayList<SignedElement> result = null;
        try
        {
            // Verification works on the DOM document that owns the envelope.
            Document document = message.getSOAPPart().getEnvelope().getOwnerDocument();
            result = processor.verifyDoc(document, actor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
        }
        return result;
    }
    
    public boolean isSigned(SOAPMessage message) throws SOAPException
    {
        // Unlike sign and verify, this lets SOAPException reach the caller.
        return processor.isSigned(message);
    }
    
}
