/*
 * Listens to SICIImpl events and turns them into state that Main polls and into updates of the
 * citizen form. The constructor creates the implementation, turns on hybrid run and its HTTP
 * server, and registers itself as listener. setUI must be called before citizen, photo or face
 * events arrive, because those write to the form. Card events set the read-complete flag and clear
 * the face status, face events set it, and Main clears the read flag through resetReadChip once it
 * has acted on it.
 */
package org.bririvik.id;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.bririvik.id.model.CardFileModel;
import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.FaceRectModel;

public class SICIDeviceController implements SICIListener {
    /**
     * Starts as not ready; FACE_EVENT sets FACE_READY and CARD_PRESENT clears it.
     */
    private SICI.FaceStatus faceStatus = SICI.FaceStatus.FACE_NOT_READY;

    SICIImpl siciImpl;
    CitizenFormPanel UI = null;
  
    ImageIcon photo;

    /**
     * Last status from a CARD_EVENT, null until the first one.
     */
    private SICI.CardStatus cardStatus;
    /**
     * Set by CARD_READ_DONE and cleared only by resetReadChip or setCardReadCompleted, so a
     * finished read stays visible until the poller consumes it.
     */
    private boolean isCardReadCompleted;
    /**
     * Last citizen model delivered by CITIZEN_EVENT.
     */
    CitizenInfoModel m_citizenModel;

    public SICIDeviceController() {
        siciImpl = new SICIImpl();
        siciImpl.setHybridRun(true);
        siciImpl.enableHTTPServer(true);
        siciImpl.addEventListener(this);
    }
    
    
    /**
     * Reads the flag without clearing it; Main calls resetReadChip afterwards.
     */
    public boolean isReadChipDone() {
        if ( isCardReadCompleted)
        {
            return true ; 
        }
        
        return false ; 
    }

    /**
     * True when the implementation reports process state 0.
     */
    public boolean isOnIdleState() {
        if (siciImpl.getProcessState() == 0 ) 
        {
            return true ;
        }
        return false;
    }
    
    public boolean isGotFaceFromCamera() {
        // Reset to not ready when a card arrives, so a face counts only for the card in the
        // reader.
        if (faceStatus == SICI.FaceStatus.FACE_READY )
        {
            // Logs the implementation's current face image size each time this returns true.
            System.out.println("Got face image from camera with H=" + siciImpl.getFaceImage().getHeight()
            + " W=" + siciImpl.getFaceImage().getWidth() );
            return true ;
        }
        return false ; 
    }
    
    /**
     * Stops the face camera, then sleeps 500 ms on the calling thread before returning.
     */
    public void stopGetFace() {
        siciImpl.stopFaceCamera();
        try {
            Thread.sleep(500);
        }
        catch(Exception ex) {
            System.out.println(ex.getMessage());
        }
        
    }
    
    /**
     * Starts the MRZ reader and then waits 500 ms, in the same way as stopGetFace.
     */
    public void startMRZReader() {
        siciImpl.startMRZReader();
        try {
            Thread.sleep(500);
        }
        catch(Exception ex) {
            System.out.println(ex.getMessage());
        }
        
    }
    
    /**
     * Consumes the finished read, so isReadChipDone returns false until the next CARD_READ_DONE.
     */
    public void resetReadChip() {
        isCardReadCompleted = false;
    }
    
    public SICI.CardStatus getCardStatus() {
        return cardStatus ; 
    }
    
    public CitizenFormPanel getUI() {
        return UI ; 
    }
    
    public void setUI(CitizenFormPanel UI) {
        this.UI = UI; 
    }

    public void setCardStatus(SICI.CardStatus cardStatus) {
        this.cardStatus = cardStatus;
    }

    public boolean isCardReadCompleted() {
        return isCardReadCompleted;
    }

    public void setCardReadCompleted(boolean isCardReadCompleted) {
        this.isCardReadCompleted = isCardReadCompleted;
    }

    public CitizenInfoModel getM_citizenModel() {
        return m_citizenModel;
    }

    public void setM_citizenModel(CitizenInfoModel m_citizenModel) {
        this.m_citizenModel = m_citizenModel;
    }

    @Override
    public void onSICIEvent(CitizenInfoModel citizenModel, SICI.Event event) {
        // Events with no case here, such as CARD_PA_AUTH, INFOR_EVENT or CARD_AUTH, are ignored.
        switch(event) {
        case CARD_EVENT:
            // Every card event updates cardStatus, but only CARD_READ_DONE sets the completion
            // flag and only CARD_PRESENT clears the face of the previous card.
            cardStatus = citizenModel.getCardStatus();
            System.out.println("Card status " + cardStatus.name());
            if(cardStatus == SICI.CardStatus.CARD_READ_DONE) {
                isCardReadCompleted = true;
            }
            if(cardStatus == SICI.CardStatus.CARD_PRESENT) {
                faceStatus = SICI.FaceStatus.FACE_NOT_READY;
            }
            break;
        case CITIZEN_EVENT:
            m_citizenModel = citizenModel;
            // Copies each text value of the model into the matching form field, then prints the
            // same values.
            UI.getDocumentNumberField().setText(citizenModel.getDocumentNumber());
            UI.getFullNameField().setText(citizenModel.getFullName());
        	UI.getDayOfBirthField().setText(citizenModel.getDayOfBirth());
            UI.getSexField().setText(citizenModel.getSex());
        	UI.getEthnicField().setText(citizenModel.getEthnic());
        	UI.getReligionField().setText(citizenModel.getReligion());
        	UI.getPlaceOfOriginField().setText(citizenModel.getPlaceOfOrigin());
        	UI.getPlaceOfResidentField().setText(citizenModel.getPlaceOfResident());
        	UI.getIdentifyCharacteristicsField().setText(citizenModel.getIdentifyCharacteristics());
        	UI.getCardIssueDateField().setText(citizenModel.getCardIssueDate());
        	UI.getExpiredDateField().setText(citizenModel.getExpiredDate());
        	UI.getDayOfBirthField().setText(citizenModel.getDayOfBirth());
        	UI.getFatherNameField().setText(citizenModel.getFatherName());
        	UI.getMotherNameField().setText(citizenModel.getMotherName());
        	UI.getOldIdCardNumberField().setText(citizenModel.getOldIDCardNumber());
            System.out.println("CCCD: " + citizenModel.getDocumentNumber());
            System.out.println("Họ và tên: " + citizenModel.getFullName());
            System.out.println("Ngày sinh: " + citizenModel.getDayOfBirth());
            System.out.println("Giới tính: " + citizenModel.getSex());
            System.out.println("Dân tộc: " + citizenModel.getEthnic());
            System.out.println("Tôn giáo: " + citizenModel.getReligion());
            System.out.println("Quê quán: " + citizenModel.getPlaceOfOrigin());
            System.out.println("Thường trú: " + citizenModel.getPlaceOfResident());
            System.out.println("Đặc điểm nhận dạng: " + citizenModel.getIdentifyCharacteristics());
            System.out.println("Ngày cấp: " + citizenModel.getCardIssueDate());
            System.out.println("Có giá trị đến: " + citizenModel.getExpiredDate());
            System.out.println("Tên bố: " + citizenModel.getFatherName());
            System.out.println("Tên mẹ: " + citizenModel.getMotherName());
            System.out.println("Số CMND: " + citizenModel.getOldIDCardNumber());
            break;
        case ERROR_EVENT:
            System.out.println("Error event " + citizenModel.getErrorDetail());
            break;
            
        case IMAGE_EVENT:
            System.out.println("Got face image as byte array with length" + citizenModel.getPhoto().length);
            // The card photo bytes are decoded into an icon and scaled to 90 by 120 pixels for the
            // photo label.
            photo = new ImageIcon(citizenModel.getPhoto());
            Image image = photo.getImage(); // transform it
            Image newimg = image.getScaledInstance(90, 120,  Image.SCALE_SMOOTH); // scale it the smooth way  
            photo = new ImageIcon(newimg);  // transform it back
            UI.getPhotoLabel().setIcon(photo);
            break;
        case FACE_EVENT:
            FaceRectModel faceRectModel = citizenModel.getFaceRectModel();
            BufferedImage faceImage = citizenModel.getFaceImage();
            System.out.println("Got face image from camera with H=" + faceImage.getHeight()
                    + " W=" + faceImage.getWidth() + " face X = " + faceRectModel.x + " face Y = " + faceRectModel.y
                    + " face Height = " + faceRectModel.height + " face Width = " + faceRectModel.width + " face score = " + faceRectModel.score);
            faceStatus = SICI.FaceStatus.FACE_READY;
            // The shown face comes from siciImpl.getFaceImage(), not from the event image used in
            // the log above, and is scaled to 211 by 120 pixels without keeping its aspect ratio.
            Image srcFaceImg = new ImageIcon(siciImpl.getFaceImage()).getImage();
            Image facenewimg = srcFaceImg.getScaledInstance(211, 120,  Image.SCALE_SMOOTH); // scale it the smooth way  
            ImageIcon faceNewIcon = new ImageIcon(facenewimg);  // transform it back
            UI.getFaceLabel().setIcon(faceNewIcon);
            
            break;
        case CERT_EVENT:
            
            System.out.println("Got DSCert hex string " + citizenModel.getDsCert());
            break;
        case DEVICE_EVENT:
            System.out.println("Device is ready " + citizenModel.isDeviceReady());
            System.out.println("Webcam is ready " + citizenModel.isMrzReaderOpen());
            System.out.println("Device serial is " + citizenModel.getSerialNumber());
            break;
        case CARD_AA_AUTH:
            System.out.println("Card authenticate is " + citizenModel.isCardAAAuth());
            break;
        case SOD_FILE:
            CardFileModel cardFileModel = citizenModel.getCardFileModel();
            System.out.println("SOD file is " + cardFileModel);
            break;
        }

    }

    /**
     * Main calls this after the window is shown and setUI has run.
     */
    public void startAgent() {
        siciImpl.startAgent();
    }
    
    /**
     * Reads the serial from the device each time instead of returning a stored id.
     */
    public String getDeviceId() {
 	   return siciImpl.readSerial();
    }
    
    /**
     * Main calls this when the window closes.
     */
    public void stopAgent() {
        siciImpl.stopAgent();
    }

    /**
     * True when the implementation reports process state 2.
     */
    public boolean isOnReadChipState() {
        return siciImpl.getProcessState() == 2;
    }

}
