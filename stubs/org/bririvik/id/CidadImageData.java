package org.bririvik.id;

/**
 * STAND-IN for the image type of the maker's device SDK (see DeviceController): pixels in blue,
 * green, red order, rows packed back to back.
 */
public class CidadImageData {
    public int width;
    public int height;
    public int channels;
    public byte[] data;
}
