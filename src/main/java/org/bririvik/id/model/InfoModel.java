/*
 * Carries one status update tagged with type "Info": card, information or face status, the event
 * kind and an optional face image. Each single-argument constructor sets one status and the
 * matching event. The other statuses keep their defaults. The no-argument constructor leaves the
 * event at NONE_EVENT.
 */
package org.bririvik.id.model;

import java.awt.image.BufferedImage;

import org.bririvik.id.SICI;

public class InfoModel extends ConcurrentModel {
    
    /**
     * These defaults hold unless a constructor or setter replaces them.
     */
    SICI.CardStatus cardStatus = SICI.CardStatus.READER_NOT_READY;
    SICI.Event event = SICI.Event.NONE_EVENT;
    SICI.FaceStatus faceStatus = SICI.FaceStatus.NONE;
    private BufferedImage faceImage = null;
    SICI.InforStatus inforStatus = SICI.InforStatus.NONE;
    
    public InfoModel() {
        super();
        type = "Info";
    }
    
    public SICI.CardStatus getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(SICI.CardStatus cardStatus) {
        this.cardStatus = cardStatus;
    }

    public SICI.Event getEvent() {
        return event;
    }

    public void setEvent(SICI.Event event) {
        this.event = event;
    }

    public SICI.FaceStatus getFaceStatus() {
        return faceStatus;
    }

    public void setFaceStatus(SICI.FaceStatus faceStatus) {
        this.faceStatus = faceStatus;
    }

    public SICI.InforStatus getInforStatus() {
        return inforStatus;
    }

    public void setInforStatus(SICI.InforStatus inforStatus) {
        this.inforStatus = inforStatus;
    }

    public BufferedImage getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(BufferedImage faceImage) {
        this.faceImage = faceImage;
    }
    
    /**
     * Sets the event to CARD_EVENT, which marks cardStatus as the status this update carries.
     */
    public InfoModel(SICI.CardStatus cardStatus){
        super();
        type = "Info";
        this.cardStatus = cardStatus;
        event = SICI.Event.CARD_EVENT;
    }
    
    /**
     * Sets the event to CITIZEN_EVENT to go with inforStatus.
     */
    public InfoModel(SICI.InforStatus inforStatus){
        super();
        type = "Info";
        this.inforStatus = inforStatus;
        event = SICI.Event.CITIZEN_EVENT;
    }
    
    /**
     * Sets the event to FACE_EVENT to go with faceStatus; faceImage stays null unless it is set
     * separately.
     */
    public InfoModel(SICI.FaceStatus faceStatus){
        super();
        type = "Info";
        this.faceStatus = faceStatus;
        event = SICI.Event.FACE_EVENT;
    }


}
