/*
 * Pairs a string with one face rectangle; the constructor creates both, so neither starts null.
 */
package org.bririvik.id.model;

public class ImageFaceModel {
	public String data;
	public FaceRectData face_rect;
	
	public ImageFaceModel() {
		data = "";
		face_rect = new FaceRectData();
	}
	
	/**
	 * Overwrites the existing rectangle's fields in place.
	 */
	public void SetFaceRect(int x, int y, int w, int h, float score, boolean valid) {
		face_rect.x = x;
		face_rect.y = y;
		face_rect.width = w;
		face_rect.height = h;
		face_rect.score = score;
		face_rect.valid = valid;
	}
}
