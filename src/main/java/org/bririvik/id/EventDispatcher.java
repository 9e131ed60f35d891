/*
 * Polls the shared model map every 10 ms on its own thread and turns each pending model into a
 * listener event. Each pass checks a fixed list of keys in order, removes what it finds and merges
 * it into one accumulated CitizenInfoModel, which is then handed as the same object to every
 * listener, so listeners also see fields set by earlier events. A "CardDetect" model starts a
 * fresh accumulated model, leaving the previous card's data behind. The last face image and
 * rectangles are kept for the getters, and stopRunning ends the loop after the current pass.
 */
package org.bririvik.id;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bririvik.id.model.CardAuthModel;
import org.bririvik.id.model.CardDetectModel;
import org.bririvik.id.model.CardFileModel;
import org.bririvik.id.model.CardPassiveAuthModel;
import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.CitizenPhotoModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.DSCertModel;
import org.bririvik.id.model.DeviceSerialModel;
import org.bririvik.id.model.ErrorModel;
import org.bririvik.id.model.FaceInfoModel;
import org.bririvik.id.model.FaceRectModel;
import org.bririvik.id.model.InfoModel;

public class EventDispatcher extends Thread {

    /**
     * The caller's list itself is kept, and it is iterated on this thread on every dispatch.
     */
    private ArrayList<SICIListener> listeners = null;
    private ConcurrentHashMap<String, ConcurrentModel> modelMap = null;
    private static final Logger logger = Logger.getLogger(EventDispatcher.class.getName());
    /**
     * Holds the card status from the last card Info model.
     */
    private SICI.CardStatus cardStatus = SICI.CardStatus.READER_NOT_READY;
    private volatile boolean running = true;
    private FaceInfoModel faceInfo = null;
    private ArrayList<FaceRectModel> faceRects = null;
    private BufferedImage faceImage = null;
    /**
     * Accumulated model; any branch that finds it null creates it on demand.
     */
    private CitizenInfoModel citizenInfo = null;

    /**
     * Written by the dispatch thread on each face event; callers get whatever value was set last.
     */
    public ArrayList<FaceRectModel> getFaceRects() {
        return faceRects;
    }

    public BufferedImage getFaceImage() {
        return faceImage;
    }

    public void stopRunning() {
        running = false;
    }

    public EventDispatcher(ArrayList<SICIListener> listeners, ConcurrentHashMap<String, ConcurrentModel> modelMap) {
        this.listeners = listeners;
        this.modelMap = modelMap;
        logger.setLevel(SICI.LOG_LEVEL);
    }


    /**
     * Listeners run in list order on this thread. An IOException is logged, and the remaining
     * listeners still get the event.
     */
    public void dispatchEvent(CitizenInfoModel citizenInfoModel, SICI.Event event) {
        for (SICIListener listener : listeners) {
            try {
                listener.onSICIEvent(citizenInfoModel, event);
            } catch (IOException e) {
                logger.warning("Listener failed on " + event + ": " + e);
            }
        }
    }

    public CitizenInfoModel getCitizenInfo() {
        return citizenInfo;
    }

    @Override
    public void run() {
        while (running) {
            // Device status goes out in a fresh model, separate from the accumulated one.
            DeviceSerialModel deviceStatus = (DeviceSerialModel) modelMap.get("DeviceStatus");
            if (deviceStatus != null) {
                // Removing by key and value removes the entry only while it still maps to this
                // model, so one put after the get stays for the next pass.
                modelMap.remove(deviceStatus.getType(), deviceStatus);
                CitizenInfoModel citizenInfoModel = new CitizenInfoModel();
                citizenInfoModel.setDeviceReady(deviceStatus.isReady());
                citizenInfoModel.setMrzReaderOpen(deviceStatus.isMrzReaderOpen());
                citizenInfoModel.setFaceDetectorOpen(deviceStatus.isFaceDetectorOpen());
                citizenInfoModel.setSerialNumber(deviceStatus.getSerialNumber());
                dispatchEvent(citizenInfoModel, SICI.Event.DEVICE_EVENT);
            }

            CardDetectModel cardDetect = (CardDetectModel) modelMap.get("CardDetect");
            if (cardDetect != null) {
                modelMap.remove(cardDetect.getType(), cardDetect);
                // This branch runs before the citizen branch, so when both are pending in one pass
                // the citizen data inherits CARD_PRESENT.
                citizenInfo = new CitizenInfoModel();
                citizenInfo.setCardStatus(SICI.CardStatus.CARD_PRESENT);
                dispatchEvent(citizenInfo, SICI.Event.CARD_EVENT);
            }
            CitizenInfoModel citizenInfoModel = (CitizenInfoModel) modelMap.get("CitizenInfo");
            // The incoming model takes the card status accumulated so far, or the default one if
            // no card event came first.
            if (citizenInfoModel != null) {
                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }
                modelMap.remove(citizenInfoModel.getType(), citizenInfoModel);
                citizenInfoModel.setCardStatus(citizenInfo.getCardStatus());
                citizenInfo = citizenInfoModel;
                dispatchEvent(citizenInfo, SICI.Event.CITIZEN_EVENT);
            }

            CitizenPhotoModel citizenPhoto = (CitizenPhotoModel) modelMap.get("CitizenPhoto");
            if (citizenPhoto != null) {
                modelMap.remove(citizenPhoto.getType(), citizenPhoto);
                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }

                // Setting the photo also marks the face status FACE_READY for the IMAGE_EVENT.
                citizenInfo.setPhoto(citizenPhoto.getPhoto());
                citizenInfo.setFaceStatus(SICI.FaceStatus.FACE_READY);
                dispatchEvent(citizenInfo, SICI.Event.IMAGE_EVENT);
            }

            DSCertModel dsCertModel = (DSCertModel) modelMap.get("DSCert");
            if (dsCertModel != null) {
                modelMap.remove(dsCertModel.getType(), dsCertModel);
                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }
                citizenInfo.setDsCert(dsCertModel.getDsCert());
                citizenInfo.setCertStatus(SICI.CertStatus.CERT_READY);
                dispatchEvent(citizenInfo, SICI.Event.CERT_EVENT);
            }

            ErrorModel errorModel = (ErrorModel) modelMap.get("Error");
            if (errorModel != null) {
                modelMap.remove(errorModel.getType(), errorModel);
                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }
                citizenInfo.setErrorDetail(errorModel.getErrorDetail());
                dispatchEvent(citizenInfo, SICI.Event.ERROR_EVENT);
            }

            InfoModel infoModel = (InfoModel) modelMap.get("Info");
            if (infoModel != null) {
                modelMap.remove("Info", infoModel);
                // Only CARD_EVENT and INFOR_EVENT raise an event; an Info model carrying any other
                // event is removed without one.
                if (infoModel.getEvent() == SICI.Event.CARD_EVENT) {
                    cardStatus = infoModel.getCardStatus();
                    if (citizenInfo == null) {
                        citizenInfo = new CitizenInfoModel();
                    }
                    citizenInfo.setCardStatus(cardStatus);
                    dispatchEvent(citizenInfo, SICI.Event.CARD_EVENT);
                } else if (infoModel.getEvent() == SICI.Event.INFOR_EVENT) {
                    if (citizenInfo == null) {
                        citizenInfo = new CitizenInfoModel();
                    }
                    citizenInfo.setInforStatus(infoModel.getInforStatus());
                    dispatchEvent(citizenInfo, SICI.Event.INFOR_EVENT);
                }
            }
            FaceInfoModel faceInfoModel = (FaceInfoModel) modelMap.get("FaceInfo");
            if (faceInfoModel != null) {
                modelMap.remove("FaceInfo", faceInfoModel);

                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }
                // The rectangle list is cleared both before and after the image is set, so only
                // the rectangles from this frame remain.
                citizenInfo.clearFaceRectModelArray();
                citizenInfo.setFaceImage(faceInfoModel.getFaceImage());
                faceImage = faceInfoModel.getFaceImage();

                citizenInfo.clearFaceRectModelArray();
                citizenInfo.setFaceRectModelArrayList(faceInfoModel.getFaceRect());
                citizenInfo.setFaceStatus(SICI.FaceStatus.FACE_READY);
                faceRects = faceInfoModel.getFaceRect();
                // The first rectangle becomes the main one, so the model must hold at least one,
                // as get(0) throws on an empty list.
                citizenInfo.setFaceRectModel(faceRects.get(0));
                dispatchEvent(citizenInfo, SICI.Event.FACE_EVENT);
            }

            // Authentication results and the SOD file are merged the same way, each raising its
            // own event.
            CardAuthModel activeAuth = (CardAuthModel) modelMap.get("CardActiveAuthenticate");
            if (activeAuth != null) {
                modelMap.remove(activeAuth.getType(), activeAuth);
                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }
                citizenInfo.setCardAAAuth(activeAuth.getCardAuthenticate());
                dispatchEvent(citizenInfo, SICI.Event.CARD_AA_AUTH);
            }

            CardPassiveAuthModel passiveAuth = (CardPassiveAuthModel) modelMap.get("CardPassiveAuthenticate");
            if (passiveAuth != null) {
                modelMap.remove(passiveAuth.getType(), passiveAuth);
                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }
                citizenInfo.setCardPAAuth(passiveAuth.getCardAuthenticate());
                dispatchEvent(citizenInfo, SICI.Event.CARD_PA_AUTH);
            }

            CardFileModel cardFileModel = (CardFileModel) modelMap.get("SODFile");
            if (cardFileModel != null) {
                modelMap.remove(cardFileModel.getType(), cardFileModel);
                if (citizenInfo == null) {
                    citizenInfo = new CitizenInfoModel();
                }
                citizenInfo.setCardFileModel(cardFileModel);
                dispatchEvent(citizenInfo, SICI.Event.SOD_FILE);
            }

            try {
                // An interrupt is only logged, and the loop keeps going until stopRunning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                logger.warning("Can't sleep");
            }
        }
    }
}
