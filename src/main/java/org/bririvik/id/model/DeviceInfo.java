/*
 * Device readiness and serial, starting as not ready with no serial.
 */
package org.bririvik.id.model;

public class DeviceInfo {
    public boolean deviceReadyStatus = false;
    public String deviceSerial = null;
}
