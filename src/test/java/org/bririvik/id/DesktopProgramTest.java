/*
 * Runs a real SICIDeviceController that feeds a CitizenFormPanel, with Main's static controller
 * field pointed at it and one card left in for the whole class. One test waits for the form to
 * fill, then checks every text field and both image sizes. The other test steps Main's process
 * loop by hand and records each state change.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The citizen form and Main's process loop, driven by SICIDeviceController as Main joins them.
 */
class DesktopProgramTest {
    private static final CitizenFormPanel form = new CitizenFormPanel();
    private static SICIDeviceController deviceController;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("sici.port", String.valueOf(TestCard.freePort()));
        deviceController = new SICIDeviceController();
        deviceController.setUI(form);
        // The static field is set through reflection so that Main.runProcessState, called in the
        // second test, works on this controller.
        mainField("deviceController").set(null, deviceController);
        deviceController.startAgent();
        TestCard.insert();
    }

    @AfterAll
    static void stop() throws Exception {
        deviceController.stopAgent();
        TestCard.remove();
    }

    private static Field mainField(String name) throws NoSuchFieldException {
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    void cardFillsTheForm() throws Exception {
        // Waits for both images and the old ID number, not just the first fields, before reading
        // the form.
        TestCard.waitUntil(() -> form.getFaceLabel().getIcon() != null && form.getPhotoLabel().getIcon() != null
                && !form.getOldIdCardNumberField().getText().isEmpty(), "the form");

        // Joins the thirteen text fields with " | " so that one assertion shows every mismatch at
        // once.
        assertEquals("001099012345 | Nguyễn Văn An | 15/03/1999 | Nam | Kinh | "
                + "Xã Tân Phong, Huyện Kiến Xương, Thái Bình | "
                + "Số 12 Phố Hàng Bạc, Phường Hàng Đào, Quận Hoàn Kiếm, Hà Nội | "
                + "Nốt ruồi C:1cm trên trước cánh mũi phải | 10/08/2021 | 15/03/2039 | "
                + "Nguyễn Văn Bình | Trần Thị Cúc | 012345678", String.join(" | ",
                form.getDocumentNumberField().getText(), form.getFullNameField().getText(),
                form.getDayOfBirthField().getText(), form.getSexField().getText(), form.getEthnicField().getText(),
                form.getPlaceOfOriginField().getText(), form.getPlaceOfResidentField().getText(),
                form.getIdentifyCharacteristicsField().getText(), form.getCardIssueDateField().getText(),
                form.getExpiredDateField().getText(), form.getFatherNameField().getText(),
                form.getMotherNameField().getText(), form.getOldIdCardNumberField().getText()));
        Icon photo = form.getPhotoLabel().getIcon();
        Icon face = form.getFaceLabel().getIcon();
        // Both images are expected to be 120 pixels high, the photo 90 wide and the face 211 wide.
        assertEquals("90x120 211x120", photo.getIconWidth() + "x" + photo.getIconHeight() + " "
                + face.getIconWidth() + "x" + face.getIconHeight());
    }

    @Test
    void processLoopGoesThroughItsStates() throws Exception {
        Field processState = mainField("processState");
        // Starts the list with the state from before the loop is stepped.
        List<Object> states = new ArrayList<>(List.of(processState.get(null)));
        // Each poll steps the loop once and records the state only when it differs from the last
        // one recorded, so four entries mean three changes.
        TestCard.waitUntil(() -> {
            Main.runProcessState();
            try {
                if (processState.get(null) != states.get(states.size() - 1)) {
                    states.add(processState.get(null));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return states.size() == 4;
        }, "the process loop");

        // After the cycle, the device is at process state 0 with the read-chip flag cleared.
        assertEquals("[ReadChip, CheckFace, Idle, ReadChip]", states.toString());
        assertEquals(0, deviceController.siciImpl.getProcessState());
        assertEquals(false, deviceController.isReadChipDone());

        // Removing and reinserting the card must give a new card whose face has not yet come from
        // the camera.
        TestCard.remove();
        TestCard.waitUntil(() -> deviceController.getCardStatus() == SICI.CardStatus.CARD_NOT_PRESENT, "the removal");
        TestCard.insert();
        TestCard.waitUntil(() -> deviceController.getCardStatus() == SICI.CardStatus.CARD_PRESENT, "the next card");
        assertFalse(deviceController.isGotFaceFromCamera());
    }
}
