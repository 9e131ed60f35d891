/*
 * Holds face detection results for an image, tagged with type "FaceInfo": one face rectangle set
 * directly, a list of rectangles built up with addFace, and the face image.
 */
package org.bririvik.id.model;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class FaceInfoModel extends ConcurrentModel {

    private FaceRectModel faceRectModel;
    /**
     * Starts empty, never null; addFace appends without checking for duplicates.
     */
    private ArrayList<FaceRectModel>  faceRectModelArrayList = new ArrayList<>();
    public BufferedImage faceImage = null;

    public FaceRectModel getFaceRectModel() {
        return faceRectModel;
    }
   
    public void setFaceRectModel(FaceRectModel faceRectModel) {
        this.faceRectModel = faceRectModel;
    }
    
    public void addFace(FaceRectModel rectModel) {
    	 faceRectModelArrayList.add(rectModel);
    }
    
    /**
     * Returns the list itself, not a copy, so callers' changes alter this model.
     */
    public ArrayList<FaceRectModel> getFaceRect(){
    	return faceRectModelArrayList;
    }

    public BufferedImage getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(BufferedImage faceImage) {
        this.faceImage = faceImage;
    }
    

    public FaceInfoModel() {
        super();
        type = "FaceInfo";
    }
    
	
	

}
