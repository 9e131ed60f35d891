/*
 * Holds one face box with its score and a validity flag.
 */
package org.bririvik.id.model;

public class FaceRectData {
    public int x;
    public int y;
    public int width;
    public int height;
    public float score;
    public boolean valid;
}
