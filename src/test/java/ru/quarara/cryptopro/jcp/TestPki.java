/*
 * Builds GOST R 34.10-2012 256-bit key pairs, certificates and CRLs for tests, all through the
 * BouncyCastle provider registered once when the class loads. certificate and crl both sign
 * through the shared signer with the issuer's private key. A certificate is therefore self-signed
 * when the subject and issuer names match and its own private key is passed.
 */
package ru.quarara.cryptopro.jcp;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Ключи, сертификаты и списки отзыва ГОСТ Р 34.10-2012, создаваемые в тестах. */
public final class TestPki {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static KeyPair keyPair() throws Exception {
        // Needs the BC provider added in the static block.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return generator.generateKeyPair();
    }

    /** Сертификат subject, подписанный issuerKey; crlUrl - точка распространения CRL или null. */
    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            long serial, String crlUrl, boolean ca) throws Exception {
        // Validity runs from one day before the call to one day after it, so the certificate is
        // current for tests run now; the issuer is given by name only.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), new X500Name(subject), key);
        // Basic constraints are critical and mark a CA only when ca is true.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // With a null crlUrl no distribution point is written, so a verifier cannot locate a CRL
        // from the certificate.
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                    new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
    }

    public static X509CRL crl(X509Certificate issuer, PrivateKey issuerKey, long revokedSerial) throws Exception {
        // The CRL's this-update time is now, and its issuer name comes from the issuer
        // certificate.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(issuer, new Date());
        // Exactly one serial is listed as revoked, with reason keyCompromise.
        builder.addCRLEntry(BigInteger.valueOf(revokedSerial), new Date(), CRLReason.keyCompromise);
        return new JcaX509CRLConverter().getCRL(builder.build(signer(issuerKey)));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        // Same GOST 2012 256 algorithm name as the library's signature code, used for certificates
        // and CRLs alike.
        return new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256").build(key);
    }
}
