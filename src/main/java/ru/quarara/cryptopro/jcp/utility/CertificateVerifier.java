/*
 * Checks an X.509 certificate against trust anchors from a key store file. It also checks
 * revocation against CRL files in a local folder, named after the CRL distribution-point URLs in
 * the certificate. init reads the settings from a properties file. loadStore calls init, puts the
 * key store into a shared volatile field and starts a daemon timer that reloads it on a fixed
 * period. verify loads the store if needed, builds a one-certificate path and validates it with
 * PKIX with built-in revocation turned off. It then checks the certificate and its trust anchor
 * against the local CRLs.
 */
package ru.quarara.cryptopro.jcp.utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import ru.quarara.cryptopro.jcp.CryptoContainer;
import ru.quarara.cryptopro.jcp.sign.CertificateErrors;

public final class CertificateVerifier {

	/**
	 * OID of the CRL Distribution Points extension, passed to getExtensionValue.
	 */
	public static final String CRLDistributionPoints_OID = "2.5.29.31";
	private static Properties props = new Properties();
	private static String JKS_FILE;
	private static String JKS_PASS;
	private static long JKS_RELOAD_TIMER;
	private static String CRL_FOLDER;
	/**
	 * Volatile so that verify calls see a store replaced by the timer thread without taking the
	 * lock. The field is only ever replaced as a whole.
	 */
	private static volatile KeyStore keyStore;
	private static Timer timer;

	public static void init() {
		try {
			// When the path constant is null, the settings keep their previous values, which are
			// null on the first call.
			if (CryptoContainer.DEFAULT_CRYPTO_PROPERTIES != null) {
				props.load(new FileInputStream(CryptoContainer.DEFAULT_CRYPTO_PROPERTIES));
				JKS_FILE = props.getProperty("ru.quarara.cryptopro.jcp.utility.certificateverifier.jksfile");
				JKS_PASS = props.getProperty("ru.quarara.cryptopro.jcp.utility.certificateverifier.jkspass");
				CRL_FOLDER = props.getProperty("ru.quarara.cryptopro.jcp.utility.certificateverifier.crlfolder");
				// The period is in seconds. A missing or non-numeric value makes parseLong throw
				// NumberFormatException, which is not caught here.
				JKS_RELOAD_TIMER = Long.parseLong(props.getProperty("ru.quarara.cryptopro.jcp.utility.certificateverifier.jksreloadtimer"));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads into a local store and publishes it only after load succeeds, so readers never see a
	 * half-loaded store. Synchronized so that a first verify call and the timer task never load at
	 * the same time.
	 */
	public static synchronized void loadStore() {
		System.out.println("LoadKeyStoreTask");
		try {
			init();
			FileInputStream is = new FileInputStream(JKS_FILE);
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(is, JKS_PASS.toCharArray());
			keyStore = store;
			System.out.println("Load KeyStoreTask complete!");
			// The timer is created only once. For example, a period of 600 means the first reload
			// comes after 600000 ms and then every 600000 ms. A daemon timer does not keep the JVM
			// alive.
			if (timer == null) {
				timer = new Timer(true);
				timer.schedule(new LoadKeyStoreTask(), JKS_RELOAD_TIMER * 1000,
						JKS_RELOAD_TIMER * 1000);
			}
		} catch (Exception e) {
			// On any failure the timer stops and the store is cleared, so the next verify call
			// tries a fresh load and starts a new timer.
			if (timer != null)
				timer.cancel();
			timer = null;
			keyStore = null;
			throw new RuntimeException(e);
		}
	}

	public static void verify(X509Certificate cert)
			throws CertificateVerificationException {
		verifyCertificate(cert, false);
	}

	/**
	 * verify passes false, so a self-signed certificate leads to CertificateVerificationException
	 * with the SELF_SIGNED_CERTIFICATE message.
	 */
	private static void verifyCertificate(X509Certificate cert, boolean ifUCCert)
			throws CertificateVerificationException {
		
		try {
			if (keyStore == null)
				loadStore();
				
			if (isSelfSigned(cert)) {
				if (ifUCCert)
					throw new RuntimeException(CertificateErrors.SELF_SIGNED_CA_CERTIFICATE.getMessage());
				else
					throw new CertificateVerificationException(CertificateErrors.SELF_SIGNED_CERTIFICATE.getMessage());
			} else {
				PKIXParameters params = new PKIXParameters(keyStore);
				// PKIX revocation checking is off because revocation is checked afterwards against
				// local CRL files.
				params.setRevocationEnabled(false);
				CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
				// Create CertPath
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The path holds only the certificate itself, so validation passes only when a
				// trust anchor in the key store issued it directly.
				CertPath certPath = cf.generateCertPath(Arrays.asList(new X509Certificate[] { cert }));
				// Validate Cert Path
				CertPathValidatorResult result = certPathValidator.validate(certPath, params);
				// Get the Result
				PKIXCertPathValidatorResult pkixResult = (PKIXCertPathValidatorResult) result;
				TrustAnchor ta = pkixResult.getTrustAnchor();
				X509Certificate caCert = ta.getTrustedCert();
				
				//verify certificate revocation 
				verifyCertificateCRLs(cert);
				// The issuing CA certificate is checked against its own distribution points as
				// well.
				verifyCertificateCRLs(caCert);
			}
		} catch (CertPathValidatorException | InvalidAlgorithmParameterException certPathEx) {
			certPathEx.printStackTrace();
			throw new CertificateVerificationException(CertificateErrors.ERROR_BUILDING_CERT_PATH.getMessage() + " " + certPathEx.getCause());
		
		} catch (CertificateVerificationException cvex) {
			// Rethrown unchanged so the generic branch below does not wrap it a second time.
			throw cvex;
		
		} catch (Exception ex) {
			// Any other failure ends up here, including a RuntimeException from loadStore, and is
			// reported with the ERROR_VERIFFING_CERT message.
			throw new CertificateVerificationException(CertificateErrors.ERROR_VERIFFING_CERT.getMessage() + " " + ex.getCause());
		}
	}

	/**
	 * Returns true when the signature verifies with the certificate's own public key. A signature
	 * or key mismatch gives false, and other verification errors reach the caller.
	 */
	public static boolean isSelfSigned(X509Certificate cert)
			throws CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException {
		try {
			// Try to verify certificate signature with its own public key
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;

		} catch (SignatureException sigEx) {
			// Invalid signature --> not self-signed
			return false;

		} catch (InvalidKeyException keyEx) {
			// Invalid key --> not self-signed
			return false;
		}
	}

	public static List<URL> getCrlDistributionPoints(X509Certificate cert)
			throws CertificateParsingException, IOException {
		
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING. So there are two
		// decoding passes: the first unwraps the octets, the second parses the CRLDistPoint.
		byte[] crldpExt = cert.getExtensionValue(CRLDistributionPoints_OID);
		
		// Without the extension the list is empty, and verifyCertificateCRLs then checks nothing
		// for this certificate.
		if (crldpExt == null) {
			List<URL> emptyList = new ArrayList<URL>();
			return emptyList;
		}

		ASN1InputStream oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
		ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
		DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
		byte[] crldpExtOctets = dosCrlDP.getOctets();

		ASN1InputStream oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
		ASN1Primitive derObj2 = oAsnInStream2.readObject();
		CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj2);
		List<URL> crlUrls = new ArrayList<URL>();
		for (DistributionPoint dp : distPoint.getDistributionPoints()) {
			DistributionPointName dpn = dp.getDistributionPoint();
			
			if (dpn != null) {
				// Only distribution points given as full names are used, and within them only URI
				// general names. Other name forms are skipped.
				if (dpn.getType() == DistributionPointName.FULL_NAME) {
					GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
					
					for (int j = 0; j < genNames.length; j++) {
						
						if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
							String url = DERIA5String.getInstance(genNames[j].getName()).getString();
							// new URL throws MalformedURLException, an IOException, for strings it
							// cannot parse.
							crlUrls.add(new URL(url));
						}
					}
				}
			}
		}
		oAsnInStream.close();
		oAsnInStream2.close();
		return crlUrls;
	}

	public static void verifyCertificateCRLs(X509Certificate cert) throws CertificateVerificationException {
		// Declared outside the try so that the FileNotFoundException message can name the file
		// that failed to open.
		String crlFile = "";
		try {
			List<URL> crlDistPoints = getCrlDistributionPoints(cert);
			for (URL crlDP : crlDistPoints) {
				System.out.println("Проверка по списку " + crlDP);
				// Each URL is only mapped to a file path in CRL_FOLDER; nothing is downloaded
				// here.
				crlFile = URLtoFile(crlDP);
				X509CRL crl = getCRLFromFile(crlFile);
				// The first list that revokes the certificate ends the loop with an error that
				// names that URL.
				if (crl.isRevoked(cert))
					throw new CertificateVerificationException(CertificateErrors.REVOKED_BY_CRL.getMessage() + " " + crlDP);
			}
		} catch (FileNotFoundException ex) {
			throw new CertificateVerificationException(CertificateErrors.CANT_FIND_CRL_FILE.getMessage() + crlFile);
		} catch (CertificateVerificationException cvex) {
			throw cvex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CertificateVerificationException(CertificateErrors.CANT_VERIFY_CRL.getMessage() + " " + ex.getCause());
		}
	}

	public static String URLtoFile(URL crlURL) {
		// The folder is joined by plain concatenation, so it must end with a separator. Example:
		// folder "/crl/" and a URL with host h whose path ends in list.crl give "/crl/h_list.crl".
		return CRL_FOLDER + nameFromURL(crlURL);
	}

	private static X509CRL getCRLFromFile(String crlURL) throws IOException, CertificateException, CRLException {
		
		// Despite its name, this holds a local file path built by URLtoFile.
		File url = new File(crlURL);
		FileInputStream crlStream = new FileInputStream(url);
		X509CRL crl = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			crl = (X509CRL) cf.generateCRL(crlStream);
		} finally {
			// The stream is closed whether or not parsing succeeds.
			crlStream.close();
		}
		return crl;
	}
	
	/**
	 * Prefixing the host keeps files from different hosts distinct even when they share the last
	 * path segment.
	 */
	public static String nameFromURL(URL u) {
		String url = u.toString();
		int index = url.lastIndexOf("/");
		// With no slash the name is empty, so URLtoFile would return the folder path itself.
		if (index < 0)
			return "";
		else
			return u.getHost() + "_" + url.substring(index + 1);
	}
	
    /**
     * Runs loadStore on the timer's thread under the same class lock. A failed reload cancels this
     * timer from inside its own task.
     */
    private static class LoadKeyStoreTask extends TimerTask
    {
        @Override
        public void run()
        {
        	loadStore();
        }
    };
}
