/*
 * Reports the device's state under the key DeviceStatus, not under its class name: whether the
 * device is ready, its serial, and whether the MRZ reader and the face detector are open. A new
 * instance reports not ready, no serial, and both closed.
 */
package org.bririvik.id.model;

public class DeviceSerialModel extends ConcurrentModel {
    private boolean ready = false;
    private String serialNumber = null;
    private boolean mrzReaderOpen = false;
    private boolean faceDetectorOpen = false;

    public DeviceSerialModel() {
        super();
        type = "DeviceStatus";
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isMrzReaderOpen() {
        return mrzReaderOpen;
    }

    public void setMrzReaderOpen(boolean mrzReaderOpen) {
        this.mrzReaderOpen = mrzReaderOpen;
    }

    public boolean isFaceDetectorOpen() {
        return faceDetectorOpen;
    }

    public void setFaceDetectorOpen(boolean faceDetectorOpen) {
        this.faceDetectorOpen = faceDetectorOpen;
    }
}
