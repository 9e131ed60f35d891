/*
 * Holds one detected face box, its score and a liveness flag, all six fields set at once by the
 * constructor.
 */
package org.bririvik.id.model;

public class FaceRectModel {
    public int x;
    public int y;
    public int width;
    public int height;
    public float score;
    public boolean liveness;

    public FaceRectModel(int x, int y, int width, int height, boolean liveness, float score) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.liveness = liveness;
        this.score = score;
    }
}
