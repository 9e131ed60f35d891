/*
 * Tests ChipCardReader directly on the first smart-card terminal, reading its output from a shared
 * model map. Each test starts with a card inserted and an MRZ that carries only the document
 * number. Two tests read the card once, then break either the data or the SOD signature and rerun
 * passive authentication, which must now fail. The third test removes the card in the middle of
 * the read.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.bririvik.id.model.CardAuthModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.ErrorModel;
import org.bririvik.id.model.MRZInfoModel;
import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChipCardReaderTest {
    private final ConcurrentHashMap<String, ConcurrentModel> models = new ConcurrentHashMap<>();
    private final MRZInfoModel mrz = new MRZInfoModel();
    private CardTerminal terminal;
    private ChipCardReader reader;

    @BeforeEach
    void insertCard() throws Exception {
        terminal = TerminalFactory.getDefault().terminals().list().get(0);
        reader = new ChipCardReader(terminal, models);
        // Birth and expiry dates stay null; the reader is given only the document number.
        mrz.setDocumentNumber("099012345");
        TestCard.insert();
    }

    @AfterEach
    void removeCard() throws Exception {
        TestCard.remove();
    }

    /**
     * Reads the flag of the stored passive-authentication model; the cast fails if another model
     * type sits under that key.
     */
    private boolean passiveAuthentication() {
        return ((CardAuthModel) models.get("CardPassiveAuthenticate")).getCardAuthenticate();
    }

    /**
     * Opens a new PassportService over a fresh channel and selects the applet, then reruns
     * doPassiveAuth, which replaces the stored passive-authentication result.
     */
    private void passiveAuthenticationAgain() throws Exception {
        PassportService service = new PassportService(new CardChannel(terminal), 256, 223, false, false);
        service.open();
        service.sendSelectApplet(false);
        reader.doPassiveAuth(service);
    }

    @Test
    void dataGroupNoLongerMatchingTheSodFailsPassiveAuthentication() throws Exception {
        assertTrue(reader.readCard(mrz));
        assertTrue(passiveAuthentication());
        Path card = TestCard.SLOT.resolve("card.properties");
        // Changes the full name in the card's data after the first read, so the data group no
        // longer hashes to the value the kept SOD lists.
        Files.writeString(card, Files.readString(card).replace("Nguyễn Văn An", "Nguyễn Văn Ánh"));

        passiveAuthenticationAgain();
        assertFalse(passiveAuthentication());
    }

    @Test
    void sodNotSignedByItsCertificateFailsPassiveAuthentication() throws Exception {
        assertTrue(reader.readCard(mrz));
        // Swaps the reader's private SOD for one with the same hashes and certificate but signed
        // by a fresh RSA key, so the hashes still match while the signature no longer verifies
        // against the certificate.
        Field sodField = ChipCardReader.class.getDeclaredField("sod");
        sodField.setAccessible(true);
        SODFile sod = (SODFile) sodField.get(reader);
        sodField.set(reader, new SODFile(sod.getDigestAlgorithm(), sod.getDigestEncryptionAlgorithm(),
                sod.getDataGroupHashes(), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(),
                sod.getDocSigningCertificate()));

        passiveAuthenticationAgain();
        assertFalse(passiveAuthentication());
    }

    @Test
    void cardRemovedDuringTheReadGivesAnError() throws Exception {
        assertEquals("3b80800101", reader.readReaderInfo().atr.toLowerCase());
        // Passes every call to the real terminal but removes the card right after connecting, so
        // the read starts with a card and then loses it; the IOException is wrapped because
        // connect may only throw CardException.
        CardTerminal removedOnceConnected = new CardTerminal() {
            @Override
            public String getName() {
                return terminal.getName();
            }

            @Override
            public Card connect(String protocol) throws CardException {
                Card card = terminal.connect(protocol);
                try {
                    TestCard.remove();
                } catch (IOException e) {
                    throw new CardException(e);
                }
                return card;
            }

            @Override
            public boolean isCardPresent() throws CardException {
                return terminal.isCardPresent();
            }

            @Override
            public boolean waitForCardPresent(long timeout) throws CardException {
                return terminal.waitForCardPresent(timeout);
            }

            @Override
            public boolean waitForCardAbsent(long timeout) throws CardException {
                return terminal.waitForCardAbsent(timeout);
            }
        };

        // A failed read must return false, leave an error detail and publish no citizen data.
        assertFalse(new ChipCardReader(removedOnceConnected, models).readCard(mrz));
        assertNotNull(((ErrorModel) models.get("Error")).getErrorDetail());
        assertFalse(models.containsKey("CitizenInfo"));
    }
}
