package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.bririvik.id.model.CardAuthModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.ErrorModel;
import org.bririvik.id.model.MRZInfoModel;
import org.jmrtd.PassportService;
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
        mrz.setDocumentNumber("099012345");
        TestCard.insert();
    }

    @AfterEach
    void removeCard() throws Exception {
        TestCard.remove();
    }

    private boolean passiveAuthentication() {
        return ((CardAuthModel) models.get("CardPassiveAuthenticate")).getCardAuthenticate();
    }

    @Test
    void dataGroupNoLongerMatchingTheSodFailsPassiveAuthentication() throws Exception {
        assertTrue(reader.readCard(mrz));
        assertTrue(passiveAuthentication());
        Path card = TestCard.SLOT.resolve("card.properties");
        Files.writeString(card, Files.readString(card).replace("Nguyễn Văn An", "Nguyễn Văn Ánh"));

        PassportService service = new PassportService(new CardChannel(terminal), 256, 223, false, false);
        service.open();
        service.sendSelectApplet(false);
        reader.doPassiveAuth(service);
        assertFalse(passiveAuthentication());
    }

    @Test
    void cardRemovedDuringTheReadGivesAnError() throws Exception {
        assertEquals("3b80800101", reader.readReaderInfo().atr.toLowerCase());
        TestCard.remove();

        assertFalse(reader.readCard(mrz));
        assertNotNull(((ErrorModel) models.get("Error")).getErrorDetail());
        assertFalse(models.containsKey("CitizenInfo"));
    }
}
