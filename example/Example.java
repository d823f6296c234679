/*
 * Reads a SOAP request from the file named by the second argument and signs its body with a
 * SOAPWSSManager configured by the settings file in the first argument. It then prints the outcome
 * for each element that verification reports. Finally it encrypts the signed message for the
 * container's certificate and decrypts it again with an EncriptionManager built from the same
 * settings file.
 */
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.SOAPMessage;

import ru.quarara.cryptopro.jcp.CryptoContainer;
import ru.quarara.cryptopro.jcp.crypt.EncriptionManager;
import ru.quarara.cryptopro.jcp.sign.SOAPWSSManager;
import ru.quarara.cryptopro.jcp.sign.entity.SignedElement;
import ru.quarara.cryptopro.jcp.utility.SOAPUtility;

/**
 * Пример: подпись запроса для одного actor, проверка подписи, шифрование на сертификате контейнера и расшифровка.
 * Аргументы: файл настроек, файл SOAP-запроса.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String xml;
        // The argument order is fixed: args[1] is the request file and args[0] is the settings
        // file used by both managers.
        try (FileInputStream in = new FileInputStream(args[1])) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SOAPMessage request = SOAPUtility.getSoapMessageFromString(xml);
        // The same actor value is passed twice to sign, once in each of its last two positions.
        String actor = "http://eln.fss.ru/actor/mo/1027700000000";

        SOAPWSSManager signer = new SOAPWSSManager(args[0]);
        SOAPMessage signed = signer.sign(request, "/S:Envelope/S:Body", "OGRN_1027700000000", actor, actor);
        for (SignedElement element : signer.verify(signed, null)) {
            System.out.println("URI: " + element.getURI() + ", actor: " + element.getActor() + ", status: "
                    + element.getStatus() + ", message: " + element.getMessage() + ", signer: "
                    + element.getCertProperties().getSubjectDN().getName());
        }

        EncriptionManager manager = new EncriptionManager(args[0]);
        // The round trip works only when the recipient certificate belongs to the key that
        // decryptMessage later uses, so the container's own certificate is chosen here.
        SOAPMessage encrypted = manager.encryptMessage(signed, CryptoContainer.getCertificate());
        SOAPMessage decrypted = manager.decryptMessage(encrypted);
        System.out.println("Decrypted message: " + SOAPUtility.getStringFromSoapMessage(decrypted));
    }
}
