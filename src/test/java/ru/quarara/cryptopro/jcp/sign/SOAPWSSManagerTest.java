/*
 * Tests signing and verifying through SOAPWSSManager with two actors in one message: a doctor
 * signs the ROW element and the organisation signs the whole Body, each in its own Security
 * header. Every test starts from text produced by signedTwice and parsed again, so signatures are
 * checked as a receiver would see them. Each refusal breaks one thing and expects status 0 with
 * the matching SignErrors message.
 */
package ru.quarara.cryptopro.jcp.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.quarara.cryptopro.jcp.sign.entity.SignedElement;
import ru.quarara.cryptopro.jcp.utility.SOAPUtility;

class SOAPWSSManagerTest {

    static final String REQUEST = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header/><S:Body>"
            + "<ROW><SNILS>00000000000</SNILS><NAME>Иванов Иван</NAME></ROW></S:Body></S:Envelope>";
    static final String MO = "http://eln.fss.ru/actor/mo/1027700000000";
    static final String DOCTOR = "http://eln.fss.ru/actor/doc/123456789012_1_doc";

    static SOAPWSSManager manager;

    @BeforeAll
    static void load() throws Exception {
        // Both signatures use the single key in the example container.
        manager = new SOAPWSSManager("example/crypto.properties");
    }

    /** Подпись врача на строке ЭЛН, затем подпись МО на Body; сообщение записано в текст и прочитано заново. */
    static String signedTwice() throws Exception {
        SOAPMessage message = SOAPUtility.getSoapMessageFromString(REQUEST);
        // The doctor signs first, so the doctor's Security header and its Signature come first in
        // the text.
        message = manager.sign(message, "//ROW", "ELN_123456789012_1_doc", DOCTOR, DOCTOR);
        message = manager.sign(message, "/S:Envelope/S:Body", "OGRN_1027700000000", MO, MO);
        // Serialised and reparsed, so the wsu:Id attributes and namespace declarations must
        // survive writing.
        return SOAPUtility.getStringFromSoapMessage(message);
    }

    @Test
    void verifiesEverySignatureAndEachActorsOwn() throws Exception {
        SOAPMessage message = SOAPUtility.getSoapMessageFromString(signedTwice());
        assertTrue(manager.isSigned(message));

        ArrayList<SignedElement> elements = manager.verify(message, null);
        // Sorted so the doctor's result is expected at index 0 and the organisation's at index 1.
        Collections.sort(elements);
        assertEquals(2, elements.size());
        for (SignedElement element : elements) {
            assertEquals(1, element.getStatus());
            assertEquals(SignErrors.VALID_SIGNATURE.getMessage(), element.getMessage());
            // Both signers share the example container certificate, hence the single subject name.
            assertEquals("Иванов Иван Иванович", element.getCertProperties().getSubjectDN().getName());
        }
        assertEquals("#ELN_123456789012_1_doc", elements.get(0).getURI());
        assertFalse(elements.get(0).isOrgSign());
        assertEquals("#OGRN_1027700000000", elements.get(1).getURI());
        assertTrue(elements.get(1).isOrgSign());

        // Filtering by actor returns only the result for the matching header.
        ArrayList<SignedElement> doctors = manager.verify(message, DOCTOR);
        assertEquals(1, doctors.size());
        assertEquals(DOCTOR, doctors.get(0).getActor());
    }

    @Test
    void returnsNoMessageWhenTheXPathSelectsNothing() throws Exception {
        // Unlike the processor, which throws when nothing is selected, the manager is expected to
        // return null.
        assertNull(manager.sign(SOAPUtility.getSoapMessageFromString(REQUEST), "//NOTHING", "OGRN_1", MO, MO));
    }

    @Test
    void refusesAChangedBodyAndBrokenHeaders() throws Exception {
        String signed = signedTwice();
        // The trailing < limits the edit to the NAME text, which lies inside the Body that the MO
        // signature covers.
        assertRefused(signed.replace("Иванов Иван<", "Петров Пётр<"), MO, SignErrors.INVALID_SIGNATURE);
        // The non-greedy match removes only the first Signature, the doctor's, and leaves its
        // token, so the missing signature is reported.
        assertRefused(signed.replaceFirst("(?s)<ds:Signature .*?</ds:Signature>", ""), DOCTOR, SignErrors.TAG_SIGNATURE_MISSING);
        assertRefused(signed.replaceFirst("(?s)<wsse:BinarySecurityToken .*?</wsse:BinarySecurityToken>", ""), DOCTOR,
                SignErrors.TAG_BINARYSECURITYTOKEN_MISSING);
        // Replaces the certificate text with AAAA, which decodes to three bytes that are not a
        // certificate.
        assertRefused(signed.replaceFirst("(?s)(<wsse:BinarySecurityToken [^>]*>)[^<]*", "$1AAAA"), DOCTOR, SignErrors.TAG_X_509_EXCEPTION);

        // Removes the doctor header's actor attribute whatever its prefix; with a null actor the
        // first result is that header, and the missing actor is reported before any other check.
        SOAPMessage noActor = SOAPUtility.getSoapMessageFromString(signed.replaceFirst(" [\\w-]+:actor=\"" + DOCTOR + "\"", ""));
        SignedElement element = manager.verify(noActor, null).get(0);
        assertEquals(0, element.getStatus());
        assertEquals(SignErrors.ATTR_ACTOR_IS_NULL.getMessage(), element.getMessage());
    }

    private static void assertRefused(String xml, String actor, SignErrors error) throws Exception {
        SignedElement element = manager.verify(SOAPUtility.getSoapMessageFromString(xml), actor).get(0);
        assertEquals(0, element.getStatus());
        assertEquals(error.getMessage(), element.getMessage());
    }
}
