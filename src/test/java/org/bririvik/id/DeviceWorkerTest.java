/*
 * Drives a DeviceWorker thread by hand: card events go straight into its listener, and the models
 * it puts in the shared map are checked. A valid card yields its MRZ and a camera face, while a
 * card with a changed check digit keeps the worker in MRZ reading.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.FaceInfoModel;
import org.bririvik.id.model.MRZInfoModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeviceWorkerTest {
    private final ConcurrentHashMap<String, ConcurrentModel> models = new ConcurrentHashMap<>();
    private DeviceWorker worker;

    private void startWithCardPresent() throws Exception {
        worker = new DeviceWorker(models);
        worker.start();
        // READER_READY comes before CARD_PRESENT, the order in which SICIImpl reports them in
        // CardReadTest.
        for (SICI.CardStatus status : new SICI.CardStatus[] {SICI.CardStatus.READER_READY, SICI.CardStatus.CARD_PRESENT}) {
            CitizenInfoModel citizenInfo = new CitizenInfoModel();
            citizenInfo.setCardStatus(status);
            worker.getListener().onSICIEvent(citizenInfo, SICI.Event.CARD_EVENT);
        }
    }

    @AfterEach
    void stop() throws Exception {
        // Waits up to five seconds for the thread to end before the card is removed.
        worker.stopRunning();
        worker.join(5000);
        TestCard.remove();
    }

    @Test
    void readsTheMrzOfTheCardThenGivesCameraFrames() throws Exception {
        TestCard.insert();
        startWithCardPresent();

        TestCard.waitUntil(() -> models.containsKey("MRZInfo") && models.containsKey("FaceInfo"), "MRZ and face");
        MRZInfoModel mrz = (MRZInfoModel) models.get("MRZInfo");
        assertEquals("099012345", mrz.getDocumentNumber());
        // Dates come in YYMMDD form: the birth date 15/03/1999 on the card reads as 990315.
        assertEquals("990315", mrz.getBirthDate());
        assertEquals("390315", mrz.getExpireDate());
        FaceInfoModel face = (FaceInfoModel) models.get("FaceInfo");
        assertEquals(320, face.getFaceImage().getWidth());
        assertEquals(180, face.getFaceRect().get(0).height);
        assertEquals(3, worker.getDeviceState());
    }

    @Test
    void cardWithWrongCheckDigitIsNotRead() throws Exception {
        TestCard.insert();
        Path card = TestCard.SLOT.resolve("card.properties");
        // Turns the final 9 after the document number 099012345 in the card's MRZ text into 8, so
        // the check digit no longer matches.
        Files.writeString(card, Files.readString(card).replace("IDVNM0990123459", "IDVNM0990123458"));
        startWithCardPresent();

        TestCard.waitUntil(() -> worker.getDeviceState() == 2, "MRZ reading");
        // After reaching state 2, the worker must still be there a second later, with no MRZ or
        // face model published but a device status present.
        Thread.sleep(1000);
        assertEquals(2, worker.getDeviceState());
        assertFalse(models.containsKey("MRZInfo") || models.containsKey("FaceInfo"));
        assertNotNull(models.get("DeviceStatus"));
    }
}
