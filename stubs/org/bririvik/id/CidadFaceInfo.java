package org.bririvik.id;

import java.awt.Rectangle;

/**
 * STAND-IN for the face result type of the maker's device SDK (see DeviceController).
 */
public class CidadFaceInfo {
    public Rectangle pos = new Rectangle();
    public boolean liveness = false;
    public float score = 0;
    public boolean quality = false;
    public float[] feature = null;
}
