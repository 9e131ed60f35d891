package org.bririvik.id;

import java.awt.Rectangle;

/**
 * STAND-IN for the camera frame type of the maker's device SDK (see DeviceController).
 */
public class CidadFaceInfoArray {
    public int size = 0;
    public CidadImageData image = null;
    public Rectangle pos = new Rectangle();
    public float score = 0;
}
