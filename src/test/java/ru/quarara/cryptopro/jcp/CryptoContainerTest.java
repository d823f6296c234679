/*
 * Tests that CryptoContainer loads a working key and certificate from the container its settings
 * file names, and that it fails with a specific error when the file is missing or the store won't
 * open.
 */
package ru.quarara.cryptopro.jcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.quarara.cryptopro.jcp.crypt.CryptoContainerException;
import ru.quarara.cryptopro.jcp.crypt.CryptoProErrors;

class CryptoContainerTest {

    @Test
    void loadsTheContainerThatTheSettingsFileNames() throws Exception {
        // The path given to the constructor is what the static init then reads, so each test sets
        // it before calling init.
        new CryptoContainer("example/crypto.properties");
        assertTrue(CryptoContainer.init());
        assertEquals("eln", CryptoContainer.DEFAULT_ALIAS);

        // Signs three bytes and verifies them to show that the loaded private key and certificate
        // form one pair.
        Signature signature = Signature.getInstance("GOST3411-2012-256WITHECGOST3410-2012-256");
        signature.initSign(CryptoContainer.getPrivateKey());
        signature.update(new byte[] { 1, 2, 3 });
        byte[] value = signature.sign();
        signature.initVerify(CryptoContainer.getCertificate());
        signature.update(new byte[] { 1, 2, 3 });
        assertTrue(signature.verify(value));
    }

    @Test
    void refusesAMissingSettingsFileAndAStoreThatWontOpen(@TempDir Path dir) throws Exception {
        new CryptoContainer("example/missing.properties");
        CryptoContainerException e = assertThrows(CryptoContainerException.class, CryptoContainer::init);
        assertEquals(CryptoProErrors.FILE_NOT_FOUND_EXCEPTION.getMessage(), e.getMessage());

        Path settings = dir.resolve("crypto.properties");
        // Names a real container with a wrong password, so the file is found but loading the store
        // fails.
        Files.writeString(settings, "ru.quarara.cryptopro.jcp.cryptocontainer.keystore=example/container.p12\n"
                + "ru.quarara.cryptopro.jcp.cryptocontainer.alias=eln\n"
                + "ru.quarara.cryptopro.jcp.cryptocontainer.password=wrong\n");
        new CryptoContainer(settings.toString());
        e = assertThrows(CryptoContainerException.class, CryptoContainer::init);
        assertEquals(CryptoProErrors.LOAD_KEYSSTORE_EXCEPTION.getMessage(), e.getMessage());
    }
}
