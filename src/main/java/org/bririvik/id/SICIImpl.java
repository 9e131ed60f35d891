/*
 * Wires together a device worker, an event dispatcher and a chip agent, each a separate thread,
 * around the map in Main.concurrentModels, plus an optional Socket.IO server. Most calls only
 * delegate: device and face operations go to the worker, citizen and face results come from the
 * dispatcher, and chip authentication comes from the agent. Its own state is the listener list,
 * the camera face name, the server switch and the last card status its own listener saw.
 */
package org.bririvik.id;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.google.gson.Gson;

import org.bririvik.id.model.CardControllerModel;
import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.FaceRectModel;

/**
 * The SICI of this station: the device worker, the chip reader agent and the event dispatcher
 * share Main's model map, and the Socket.IO server, when enabled, mirrors the events to web pages
 * on this machine.
 */
public class SICIImpl implements SICI {
    private static final Logger logger = Logger.getLogger(SICIImpl.class.getName());
    /**
     * Port of the Socket.IO server, unless the system property sici.port names another.
     */
    private static final int DEFAULT_PORT = 8088;
    /**
     * Collects every listener, starting with the status tracker added in the constructor; this
     * same list object is handed to the dispatcher.
     */
    private final ArrayList<SICIListener> listeners = new ArrayList<>();
    private final ConcurrentHashMap<String, ConcurrentModel> modelMap = Main.concurrentModels;
    private final DeviceWorker deviceWorker = new DeviceWorker(modelMap);
    private final EventDispatcher eventDispatcher = new EventDispatcher(listeners, modelMap);
    private final SICIAgent agent = new SICIAgent(modelMap);
    private HTTPServerTask httpServerTask = null;
    private boolean httpServerEnabled = false;
    private String cameraFaceName = null;
    /**
     * Stays READER_NOT_READY until the first CARD_EVENT reaches the constructor's listener, which
     * copies that event's card status here.
     */
    private SICI.CardStatus cardStatus = SICI.CardStatus.READER_NOT_READY;

    public SICIImpl() {
        logger.setLevel(SICI.LOG_LEVEL);
        listeners.add((citizenInfoModel, event) -> {
            if (event == SICI.Event.CARD_EVENT) {
                cardStatus = citizenInfoModel.getCardStatus();
            }
        });
    }

    @Override
    public String readSerial() {
        return deviceWorker.getSerialNumber();
    }

    @Override
    public CardStatus readCardStatus() {
        return cardStatus;
    }

    /**
     * The worker may already run: setOnlyDeviceCam starts it itself.
     */
    @Override
    public void startAgent() {
        // enableHTTPServer must be called before this method, which reads the switch only once.
        // Integer.getInteger falls back to DEFAULT_PORT when the property is missing or is not a
        // number.
        if (httpServerEnabled && httpServerTask == null) {
            httpServerTask = new HTTPServerTask(Integer.getInteger("sici.port", DEFAULT_PORT), this);
        }
        listeners.add(deviceWorker.getListener());
        eventDispatcher.start();
        // Starting a thread twice throws IllegalThreadStateException, so the worker is started
        // only while it is still NEW. The dispatcher and the agent have no such check, so
        // startAgent can run only once per instance.
        if (deviceWorker.getState() == Thread.State.NEW) {
            deviceWorker.start();
        }
        agent.start();
        if (httpServerTask != null) {
            httpServerTask.startSocketServer();
            httpServerTask.registerShutdownHook();
        }
        logger.info("Agent started");
    }

    @Override
    public void stopAgent() {
        // Each thread is only told to stop and none is joined, so a thread may still be finishing
        // a pass when this returns. A chip read that is already under way runs to its end.
        agent.close();
        deviceWorker.stopRunning();
        eventDispatcher.stopRunning();
        logger.info("Agent stopped");
    }

    @Override
    public CitizenInfoModel getCitizenInformation() {
        return eventDispatcher.getCitizenInfo();
    }

    @Override
    public boolean setCameraFaceName(String name) {
        // The name is only stored and handed back by getCameraFaceName; the result is always true.
        cameraFaceName = name;
        return true;
    }

    @Override
    public String getCameraFaceName() {
        return cameraFaceName;
    }

    @Override
    public String getDeviceId() {
        return deviceWorker.getSerialNumber();
    }

    @Override
    public String getFaceInformation() {
        // A new Gson turns the dispatcher's current face rectangles into JSON text on each call.
        return new Gson().toJson(eventDispatcher.getFaceRects());
    }

    @Override
    public BufferedImage getFaceImage() {
        return eventDispatcher.getFaceImage();
    }

    @Override
    public ArrayList<FaceRectModel> getFaceRectList() {
        return eventDispatcher.getFaceRects();
    }

    @Override
    public String getCertificate() {
        CitizenInfoModel citizenInfo = eventDispatcher.getCitizenInfo();
        // Null when the dispatcher holds no citizen information yet; otherwise it is the
        // certificate text stored there, which may itself be null.
        return citizenInfo == null ? null : citizenInfo.getDsCert();
    }

    @Override
    public boolean stopFaceCamera() {
        return deviceWorker.stopFaceCapture();
    }

    @Override
    public void startMRZReader() {
        deviceWorker.startMrzReader();
    }

    @Override
    public boolean cardAuthenticate() {
        return agent.isChipAuthPassed();
    }

    @Override
    public void addEventListener(SICIListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeEventListener(SICIListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void enableHTTPServer(boolean enabled) {
        httpServerEnabled = enabled;
    }

    @Override
    public String scanSerial() {
        // Returns the same serial as readSerial and getDeviceId; this method makes no new scan.
        return deviceWorker.getSerialNumber();
    }

    @Override
    public void setOnlyDeviceCam(boolean enabled) {
        deviceWorker.setMrzOnlyMode(enabled);
    }

    @Override
    public FaceRectModel detectFaceFromImage(byte[] imageData) {
        return deviceWorker.detectFace(imageData);
    }

    @Override
    public FaceRectModel compareFaceFeatures(byte[] imageData, float[] features) {
        return deviceWorker.detectFaceWithFeature(imageData, features);
    }

    @Override
    public float[] getFaceFeatures(byte[] imageData) {
        return deviceWorker.extractFeature(imageData);
    }

    @Override
    public boolean registerFace(byte[] imageData) {
        return deviceWorker.loadFacePhoto(imageData);
    }

    /**
     * Sends the worker to its reset state, from which it goes idle.
     */
    @Override
    public boolean resetReadCard() {
        // Putting the command under its type key replaces any command the worker has not yet
        // taken. The result is always true, whether or not the worker acts on it.
        CardControllerModel cardControlModel = new CardControllerModel();
        cardControlModel.setStatus(4);
        modelMap.put(cardControlModel.getType(), cardControlModel);
        return true;
    }

    @Override
    public boolean startFaceCamera() {
        return deviceWorker.resumeFaceCapture();
    }

    /**
     * Hybrid: face capture runs alongside the chip read. Otherwise the face camera waits for
     * startFaceCamera, and the chip photo is registered while it runs.
     */
    @Override
    public void setHybridRun(boolean enabled) {
        deviceWorker.setCitizenPhotoMode(!enabled);
    }

    @Override
    public int getProcessState() {
        return deviceWorker.getDeviceState();
    }
}
