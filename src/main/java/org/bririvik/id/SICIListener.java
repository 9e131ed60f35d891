package org.bririvik.id;

import java.io.IOException;

import org.bririvik.id.model.CitizenInfoModel;

/**
 * Receives the SICI events, on the EventDispatcher's thread.
 */
public interface SICIListener {
    void onSICIEvent(CitizenInfoModel citizenInfoModel, SICI.Event event) throws IOException;
}
