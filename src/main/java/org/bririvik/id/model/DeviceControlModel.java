package org.bririvik.id.model;

/**
 * The message of a device-control request from a web page, and of its reply.
 */
public class DeviceControlModel {
    public boolean startFaceCamera;
}
