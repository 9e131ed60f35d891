/*
 * Feeds models into the map an EventDispatcher watches and records the events its listeners get.
 * One test fills all eleven model keys before starting, then checks the order of the events, that
 * the map ends empty and what the dispatcher's merged CitizenInfoModel holds. The other test shows
 * that a throwing listener does not stop the next one and that the card status carries over to
 * later events.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bririvik.id.model.CardAuthModel;
import org.bririvik.id.model.CardDetectModel;
import org.bririvik.id.model.CardFileModel;
import org.bririvik.id.model.CardPassiveAuthModel;
import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.CitizenPhotoModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.DSCertModel;
import org.bririvik.id.model.DeviceSerialModel;
import org.bririvik.id.model.ErrorModel;
import org.bririvik.id.model.FaceInfoModel;
import org.bririvik.id.model.FaceRectModel;
import org.bririvik.id.model.InfoModel;
import org.junit.jupiter.api.Test;

class EventDispatcherTest {

    @Test
    void eachModelComesOutOnceAsItsEvent() throws Exception {
        ConcurrentHashMap<String, ConcurrentModel> models = new ConcurrentHashMap<>();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        ArrayList<SICIListener> listeners = new ArrayList<>();
        // Card events are recorded with their card status, since two different models produce
        // CARD_EVENT.
        listeners.add((citizenInfo, event) -> events.add(event == SICI.Event.CARD_EVENT
                ? event + " " + citizenInfo.getCardStatus() : event.name()));
        CitizenPhotoModel photo = new CitizenPhotoModel();
        photo.setPhoto(new byte[] {1, 2, 3});
        FaceInfoModel face = new FaceInfoModel();
        face.addFace(new FaceRectModel(1, 2, 30, 40, true, 0.5f));
        face.setFaceImage(new BufferedImage(30, 40, BufferedImage.TYPE_3BYTE_BGR));
        models.put("DeviceStatus", new DeviceSerialModel());
        models.put("CardDetect", new CardDetectModel());
        models.put("CitizenInfo", new CitizenInfoModel());
        models.put("CitizenPhoto", photo);
        models.put("DSCert", new DSCertModel("cert"));
        models.put("Error", new ErrorModel("detail"));
        models.put("Info", new InfoModel(SICI.CardStatus.CARD_READ_DONE));
        models.put("FaceInfo", face);
        models.put("CardActiveAuthenticate", new CardAuthModel(true));
        models.put("CardPassiveAuthenticate", new CardPassiveAuthModel(false));
        // Put order does not decide event order: ConcurrentHashMap keeps no insertion order, so
        // the expected sequence comes from the dispatcher itself.
        models.put("SODFile", new CardFileModel("DG1", new byte[] {1}));

        EventDispatcher dispatcher = new EventDispatcher(listeners, models);
        dispatcher.start();
        // The short wait after eleven events lets any extra or repeated event arrive, which would
        // break the exact list check.
        TestCard.waitUntil(() -> events.size() >= 11, "the events");
        Thread.sleep(100);
        dispatcher.stopRunning();

        assertEquals(List.of("DEVICE_EVENT", "CARD_EVENT CARD_PRESENT", "CITIZEN_EVENT", "IMAGE_EVENT", "CERT_EVENT",
                "ERROR_EVENT", "CARD_EVENT CARD_READ_DONE", "FACE_EVENT", "CARD_AA_AUTH", "CARD_PA_AUTH", "SOD_FILE"),
                events);
        // Each model is removed from the map as it is dispatched.
        assertTrue(models.isEmpty());
        // The dispatcher merges every model into one CitizenInfoModel: photo, certificate, error
        // detail, face box, both authentication flags and the file summary.
        CitizenInfoModel citizenInfo = dispatcher.getCitizenInfo();
        assertEquals(3, citizenInfo.getPhoto().length);
        assertEquals("cert", citizenInfo.getDsCert());
        assertEquals("detail", citizenInfo.getErrorDetail());
        assertEquals(30, citizenInfo.getFaceRectModel().width);
        assertTrue(citizenInfo.isCardAAAuth() && !citizenInfo.isCardPAAuth());
        // Only DG1 was given, one byte long, so every other file prints as none.
        assertEquals("DG1 1 bytes, DG2 none, DG13 none, DG14 none, DG15 none, SOD none",
                citizenInfo.getCardFileModel().toString());
    }

    @Test
    void failingListenerNeitherStopsTheOthersNorLosesTheCardStatus() throws Exception {
        ConcurrentHashMap<String, ConcurrentModel> models = new ConcurrentHashMap<>();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        ArrayList<SICIListener> listeners = new ArrayList<>();
        listeners.add((citizenInfo, event) -> {
            throw new IOException("listener failed");
        });
        // This listener sits after the throwing one, so its events prove the failure did not end
        // the dispatch.
        listeners.add((citizenInfo, event) -> events.add(event + " " + citizenInfo.getCardStatus()));
        EventDispatcher dispatcher = new EventDispatcher(listeners, models);
        dispatcher.start();

        models.put("Info", new InfoModel(SICI.CardStatus.CARD_READING));
        // Waiting until Info is consumed fixes the order: the card status is set before the
        // citizen model arrives.
        TestCard.waitUntil(() -> !models.containsKey("Info"), "the card event");
        models.put("CitizenInfo", new CitizenInfoModel());
        TestCard.waitUntil(() -> events.size() >= 2, "the citizen event");
        dispatcher.stopRunning();
        // The test sets no status on the fresh CitizenInfoModel, yet its event reports
        // CARD_READING, the status from the earlier Info model.
        assertEquals(List.of("CARD_EVENT CARD_READING", "CITIZEN_EVENT CARD_READING"), events);
    }
}
