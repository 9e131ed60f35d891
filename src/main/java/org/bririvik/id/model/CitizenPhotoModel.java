package org.bririvik.id.model;

import java.util.Base64;

public class CitizenPhotoModel extends ConcurrentModel {
    private byte[] photo = null;

    public CitizenPhotoModel() {
        super();
        type = "CitizenPhoto";
    }

    /**
     * The chip photo on its way to the device, which registers it as the citizen's face.
     */
    public CitizenPhotoModel(byte[] photo) {
        super();
        type = "EvtFacePhoto";
        this.photo = photo;
    }

    public void reset() {
        photo = null;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * The photo in Base64, as the device takes it.
     */
    public String getCitizenPhoto() {
        return Base64.getEncoder().encodeToString(photo);
    }
}
