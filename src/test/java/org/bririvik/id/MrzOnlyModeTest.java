/*
 * Checks that, with only the device camera enabled, SICIImpl reads the chip but never reaches the
 * face step. It also checks that clearing the setting while the agent runs brings in the face
 * camera without a new card.
 */
package org.bririvik.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MrzOnlyModeTest {

    @Test
    void mrzOnlyTaskReadsTheCardWithoutTheFaceCameraUntilSwitchedOffWhileRunning() throws Exception {
        Set<SICI.Event> events = ConcurrentHashMap.newKeySet();
        SICIImpl sici = new SICIImpl();
        sici.addEventListener((citizenInfo, event) -> events.add(event));
        sici.setOnlyDeviceCam(true);
        sici.startAgent();
        TestCard.insert();

        TestCard.waitUntil(() -> events.contains(SICI.Event.CARD_PA_AUTH), "the chip read");
        // The pause gives any following face event time to show up before its absence is checked.
        Thread.sleep(300);
        assertEquals(0, sici.getProcessState());
        assertFalse(events.contains(SICI.Event.FACE_EVENT));

        sici.setOnlyDeviceCam(false);
        TestCard.waitUntil(() -> events.contains(SICI.Event.FACE_EVENT), "the face camera of the full task");
        sici.stopAgent();
    }

    @AfterEach
    void removeCard() throws Exception {
        TestCard.remove();
    }
}
