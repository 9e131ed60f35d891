/*
 * Drives one full card read through SICIImpl's listener and its query methods, then removes the
 * card. The latest CitizenInfoModel of every event is kept by event type, and card statuses are
 * kept in arrival order. This lets the test check both the final data and the exact status
 * sequence. After the read, the same values are checked again through SICIImpl's getters, which
 * must agree with what the events carried.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bririvik.id.model.CitizenInfoModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The sample card read through SICIImpl in its hybrid task, both stand-ins in place.
 */
class CardReadTest {

    @Test
    void sampleCardIsReadWholeThenRemoved() throws Exception {
        // A later event of the same type overwrites the earlier one, so each key holds the last
        // model delivered for it.
        Map<SICI.Event, CitizenInfoModel> events = new ConcurrentHashMap<>();
        List<SICI.CardStatus> cardStatuses = Collections.synchronizedList(new ArrayList<>());
        SICIImpl sici = new SICIImpl();
        sici.setHybridRun(true);
        sici.addEventListener((citizenInfo, event) -> {
            events.put(event, citizenInfo);
            if (event == SICI.Event.CARD_EVENT) {
                cardStatuses.add(citizenInfo.getCardStatus());
            }
        });
        sici.startAgent();
        TestCard.insert();
        // The data is checked only once the SOD, passive-authentication and face events have all
        // arrived.
        TestCard.waitUntil(() -> events.containsKey(SICI.Event.SOD_FILE) && events.containsKey(SICI.Event.CARD_PA_AUTH)
                && events.containsKey(SICI.Event.FACE_EVENT), "the whole read");

        // The list must hold exactly these four statuses in this order, so a repeated or extra
        // status before the read finishes fails the test.
        assertEquals(List.of(SICI.CardStatus.READER_READY, SICI.CardStatus.CARD_PRESENT, SICI.CardStatus.CARD_READING,
                SICI.CardStatus.CARD_READ_DONE), cardStatuses);
        CitizenInfoModel citizen = events.get(SICI.Event.CITIZEN_EVENT);
        assertEquals("001099012345", citizen.getDocumentNumber());
        assertEquals("Nguyễn Văn An", citizen.getFullName());
        assertEquals("15/03/1999", citizen.getDayOfBirth());
        assertEquals("Nam", citizen.getSex());
        assertEquals("Kinh", citizen.getEthnic());
        assertEquals("Không", citizen.getReligion());
        assertEquals("Xã Tân Phong, Huyện Kiến Xương, Thái Bình", citizen.getPlaceOfOrigin());
        assertEquals("Số 12 Phố Hàng Bạc, Phường Hàng Đào, Quận Hoàn Kiếm, Hà Nội", citizen.getPlaceOfResident());
        assertEquals("Nốt ruồi C:1cm trên trước cánh mũi phải", citizen.getIdentifyCharacteristics());
        assertEquals("10/08/2021", citizen.getCardIssueDate());
        assertEquals("15/03/2039", citizen.getExpiredDate());
        assertEquals("Nguyễn Văn Bình", citizen.getFatherName());
        assertEquals("Trần Thị Cúc", citizen.getMotherName());
        assertEquals("012345678", citizen.getOldIDCardNumber());
        assertArrayEquals(Files.readAllBytes(TestCard.SAMPLE.resolve("photo.jpg")), citizen.getPhoto());
        // The certificate arrives as Base64 of PEM text: decoding gives the PEM, which
        // CertificateFactory then parses.
        String pem = new String(Base64.getDecoder().decode(citizen.getDsCert()));
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes()));
        assertTrue(certificate.getSubjectX500Principal().getName().contains("Document Signer"));
        assertTrue(citizen.isCardAAAuth() && sici.cardAuthenticate());
        assertTrue(citizen.isCardPAAuth());
        // Each of the six files must show a byte count; a file reported as none would not match.
        assertTrue(citizen.getCardFileModel().toString().matches(
                "DG1 \\d+ bytes, DG2 \\d+ bytes, DG13 \\d+ bytes, DG14 \\d+ bytes, DG15 \\d+ bytes, SOD \\d+ bytes"));

        assertEquals(SICI.CardStatus.CARD_READ_DONE, sici.readCardStatus());
        assertEquals("Nguyễn Văn An", sici.getCitizenInformation().getFullName());
        assertEquals(citizen.getDsCert(), sici.getCertificate());
        // The serial from readSerial must be the one the device event carried.
        assertEquals(sici.readSerial(), events.get(SICI.Event.DEVICE_EVENT).getSerialNumber());
        assertEquals(sici.getDeviceId(), sici.scanSerial());
        assertEquals(320, sici.getFaceImage().getWidth());
        assertEquals(180, sici.getFaceRectList().get(0).height);
        assertTrue(sici.getFaceInformation().contains("\"width\":320"));
        assertEquals(3, sici.getProcessState());
        // Polled until the latest face event scores above zero, after the chip photo has been
        // matched against the camera face.
        TestCard.waitUntil(() -> events.get(SICI.Event.FACE_EVENT).getFaceRectModel().score > 0,
                "the camera face scored against the chip photo");
        assertFalse(Main.concurrentModels.containsKey("EvtFacePhoto"));
        assertTrue(sici.setCameraFaceName("face camera") && sici.getCameraFaceName().equals("face camera"));

        // Removing the card must bring the process state back to 0 and the card status to
        // CARD_NOT_PRESENT.
        TestCard.remove();
        TestCard.waitUntil(() -> sici.getProcessState() == 0, "the device going idle");
        assertEquals(SICI.CardStatus.CARD_NOT_PRESENT, sici.readCardStatus());
        sici.stopAgent();
    }

    /**
     * Runs after every test, pass or fail, so no card is left in for the next one.
     */
    @AfterEach
    void removeCard() throws Exception {
        TestCard.remove();
    }
}
