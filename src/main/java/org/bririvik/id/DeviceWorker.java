/*
 * Drives an MRZ-reading device from one background loop. The loop waits for the reader to report
 * ready, opens the device, then steps through the numbered states in m_nState to read the MRZ,
 * publish it and, depending on the mode, run face detection. Other threads reach the loop only
 * through the shared modelMap: commands arrive as a CardControllerModel under the
 * "CardControllerModel" key and are taken on the next 10 ms pass, while device status, "MRZInfo"
 * and face frames are put into the map for a consumer to take. The inner CardStateListener turns
 * card and reader events into cardPresent, cardStatus and m_bReaderReady, and queues start and
 * idle commands as a card arrives or leaves. Which loop runs is fixed when run starts, so
 * setMrzOnlyMode restarts it on a new thread, while the face methods call the shared controller
 * directly from the caller's thread.
 */
package org.bririvik.id;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bririvik.id.model.CardControllerModel;
import org.bririvik.id.model.CitizenInfoModel;
import org.bririvik.id.model.CitizenPhotoModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.DeviceSerialModel;
import org.bririvik.id.model.FaceInfoModel;
import org.bririvik.id.model.FaceRectModel;
import org.bririvik.id.model.MRZInfoModel;

/**
 * Public methods may be called from other threads while run is looping, and they share the fields
 * below with it.
 */
public class DeviceWorker extends Thread {
    /**
     * Set only by the listener on READER_READY and READER_NOT_READY; each loop waits on it in 10
     * ms steps before touching the device, so nothing starts until a ready event has arrived.
     */
    private volatile boolean m_bReaderReady = false;
    /**
     * Photo string kept from an "EvtFacePhoto" event in photo mode; it is cleared whenever state 1
     * reopens the MRZ reader.
     */
    private String citizenPhoto = null;
    /**
     * 1024-float buffer handed to detectFace as the feature output; loadFacePhoto replaces it with
     * the array returned in the face info.
     */
    float[] testFeature = new float[1024];
    /**
     * Last card status seen by the listener; the loops hold back MRZInfo while it is CARD_READING.
     */
    private SICI.CardStatus cardStatus = SICI.CardStatus.READER_NOT_READY;

    private static final Logger logger = Logger.getLogger(DeviceWorker.class.getName());
    /**
     * Each key holds at most one pending model, so a put replaces one that nobody has taken yet.
     */
    private ConcurrentHashMap<String, ConcurrentModel> modelMap = null;
    /**
     * The same listener object is returned by getListener, so the events it receives update this
     * worker's fields.
     */
    CardStateListener m_CardStateListener = new CardStateListener();
    /**
     * Set and cleared by the listener; an MRZ read is accepted only while it is true.
     */
    private boolean cardPresent = false;
    private int counter = 0;
    private int resetCounter = 0;
    /**
     * Last accepted MRZ result, kept across states so it can be published once the card status
     * allows.
     */
    private MRZInfoModel mrzInfo = null;
    /**
     * Static and never set back to false once the readiness poll succeeds, so a loop started later
     * skips that poll.
     */
    private static boolean deviceReady = false;

    /**
     * 0: Idle
     * 1: Open MRZ reader
     * 2: Get MRZ from device
     * 3: Face detection
     * 4: Reset
     * 5: MRZ read, waiting for face detection
     */
    private int m_nState = 0;
    private boolean mrzPending = false;
    /**
     * Keeps MRZInfo from being put more than once per read cycle; state 1 clears it.
     */
    private boolean m_bMRZInfoSended = false;
    private int m_nFaceLost = 0;
    /**
     * Sleep in milliseconds between loop passes and between readiness checks.
     */
    private final int pollInterval = 10;
    /**
     * Static, so stopping one worker stops the loop of every worker; each loop sets it back to
     * true when it starts.
     */
    private static volatile boolean running = true;
    /**
     * Static and replaced by each constructor call, so every worker uses the controller made last.
     */
    private static DeviceController m_Device;
    /**
     * Both flags are read only when run starts, mrzOnlyMode first, and being static they apply to
     * every worker.
     */
    private static boolean mrzOnlyMode = false;
    private static boolean citizenPhotoMode = false;
    /**
     * The thread that runs the loop: this one, then a new one each time the mode changes.
     */
    private Thread m_Runner = this;

    /**
     * Authorize the device using the provided serial number.
     *
     * @param deviceSerialNumber The device serial number.
     * @return True if the device is authorized, false otherwise.
     */
    public boolean authorizeDevice(String deviceSerialNumber) {
        return m_Device.authorize(deviceSerialNumber);
    }


    /**
     * Get the name of the device.
     *
     * @return The device name.
     */
    public String getDeviceName() {
        return m_Device.getDeviceName();
    }

    /**
     * Get the serial number of the device.
     *
     * @return The serial number.
     */
    public String getSerialNumber() {
        return m_Device.getSerialNumber();
    }

    /**
     * Get the version of the device.
     *
     * @return The device version.
     */
    public String getDeviceVersion() {
        return m_Device.getDeviceVersion();
    }

    /**
     * Detect faces in a given image using byte array input.
     *
     * @param imageData Image byte array.
     * @return FaceRectModel representing the detected face rectangle.
     */
    public FaceRectModel detectFace(byte[] imageData) {
        // The image bytes go to the controller as Base64 text; unlike detectFaceWithFeature this
        // passes true as the fourth flag and writes into the shared testFeature buffer.
        String base64ImageData = Base64.getEncoder().encodeToString(imageData);
        CidadFaceInfo info = m_Device.detectFace(base64ImageData, true, true, true, true, testFeature);
        // Only position, liveness and score are copied out; the returned feature is not.
        return new FaceRectModel(
                info.pos.x,
                info.pos.y,
                info.pos.width,
                info.pos.height,
                info.liveness,
                info.score
        );
    }

    /**
     * Detect faces and retrieve facial feature data in a given image using byte array input.
     *
     * @param imageData  Image byte array.
     * @param faceFeature An array to receive facial feature data.
     * @return FaceRectModel representing the detected face rectangle.
     */
    public FaceRectModel detectFaceWithFeature(byte[] imageData, float[] faceFeature) {
        String base64ImageData = Base64.getEncoder().encodeToString(imageData);
        // Same call as in extractFeature, with the caller's array as the feature buffer.
        CidadFaceInfo info = m_Device.detectFace(base64ImageData, true, true, true, false, faceFeature);
        return new FaceRectModel(
                info.pos.x,
                info.pos.y,
                info.pos.width,
                info.pos.height,
                info.liveness,
                info.score
        );
    }

    public float[] extractFeature(byte[] imageData){
        // A fresh 1024-float buffer on each call, where detectFace reuses testFeature.
        float[] faceFeature = new float[1024];

        String base64ImageData = Base64.getEncoder().encodeToString(imageData);
        CidadFaceInfo info = m_Device.detectFace(base64ImageData, true, true, true, false, faceFeature);
        // The feature is returned only when the controller marks the face as good quality;
        // otherwise callers get null and must check for it.
        if (info.quality) {
            return info.feature;
        }
        return null;
    }

    /**
     * Read a face photo from a byte array and keep its face feature as the test feature.
     *
     * @param imageData Image byte array.
     * @return Always true.
     */
    public boolean loadFacePhoto(byte[] imageData) {
        // Encoded first because the controller takes Base64 text, while ImageIO below needs the
        // raw bytes.
        String base64ImageData = Base64.getEncoder().encodeToString(imageData);
        try {
            // Use ImageIO to read the image from the byte array
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));

            // ImageIO.read returns null when no installed reader recognises the format; then
            // testFeature keeps its previous value.
            if (image != null) {
                // The image was successfully read
                int width = image.getWidth();
                int height = image.getHeight();
                System.out.println("Width: " + width);
                System.out.println("Height: " + height);

                // The current testFeature goes in as the buffer and is then replaced by whatever
                // array comes back in info.feature.
                CidadFaceInfo info = m_Device.detectFace(base64ImageData, true, true, true, false, testFeature);
                System.out.println("Info: quality " + info.quality + " score " + info.score);
                testFeature = info.feature;
            } else {
                // The image couldn't be read, handle the error or print a message
                System.err.println("Failed to read the image from the byte array.");
            }
        } catch (IOException e) {
            // Handle exceptions if any
            e.printStackTrace();
        }
        // True is returned even when decoding failed or threw, so the result does not signal
        // success.
        return true;
    }

    /**
     * Get the SICIListener instance.
     *
     * @return The SICIListener instance.
     */
    public SICIListener getListener() {
        // Each loop waits on m_bReaderReady, which only this listener sets, so it has to receive
        // reader events before any loop can begin.
        return m_CardStateListener;
    }

    public boolean resumeFaceCapture() {
        // Only a worker parked in state 5 after a photo-mode MRZ read can resume; the detector is
        // started here on the caller's thread instead of through a queued command.
        if (m_nState == 5) {
            m_Device.startFaceDetector();
            m_nState = 3;
            return true;
        }
        return false;
    }

    public boolean stopFaceCapture() {
        // After stopping the detector and a 500 ms pause, status 0 is queued and the loop goes
        // idle on its next pass; this command replaces any command still unread.
        m_Device.stopFaceDetector();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CardControllerModel cardControlModel = new CardControllerModel();
        cardControlModel.setStatus(0);
        modelMap.put("CardControllerModel", cardControlModel);

        logger.info("STOP GET FACE PICTURE");
        return true;
    }

    public boolean startMrzReader() {
        // Refused while cardPresent is true; the listener queues the start itself when a card
        // arrives in idle state.
        if (cardPresent)
            return false;
        // Outside idle, the MRZ reader and the face detector are both shut down, each followed by
        // 200 ms, before status 1 tells the loop to reopen the reader.
        if (m_nState != 0) {
            m_Device.closeMrzReader();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_Device.stopFaceDetector();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CardControllerModel cardControlModel = new CardControllerModel();
        cardControlModel.setStatus(1);
        modelMap.put("CardControllerModel", cardControlModel);

        logger.info("START MRZ READER");
        return true;
    }

    public DeviceWorker(ConcurrentHashMap<String, ConcurrentModel> modelMap) {
        this.modelMap = modelMap;
        logger.setLevel(SICI.LOG_LEVEL);
        m_Device = new DeviceController("");
    }

    /**
     * Converts the controller's interleaved frame into a BGR image: pixels must be packed row
     * after row with no padding, channels bytes each with at least three, blue, green and red
     * first, and any further bytes skipped. For width 2 and channels 4, pixel (1,0) reads bytes 4,
     * 5 and 6 and byte 7 is ignored.
     */
    private BufferedImage toBufferedImage(CidadImageData imageData) {
        int width = imageData.width;
        int height = imageData.height;
        int channels = imageData.channels;
        byte[] imageBytes = imageData.data;

        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        int pixelIndex = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int blue = imageBytes[pixelIndex] & 0xFF;
                int green = imageBytes[pixelIndex + 1] & 0xFF;
                int red = imageBytes[pixelIndex + 2] & 0xFF;

                // For blue 0x10, green 0x20 and red 0x30 this packs to 0x302010, the 0xRRGGBB form
                // setRGB takes.
                int rgb = (red << 16) | (green << 8) | blue;
                bufferedImage.setRGB(x, y, rgb);

                pixelIndex += channels;
            }
        }

        return bufferedImage;
    }

    public int getDeviceState() {
        // Read from the caller's thread while the loop changes it; values follow the list on
        // m_nState.
        return this.m_nState;
    }

    public void stopRunning() {
        // The loop sees this after its current pass and sleep, then closes the MRZ reader, and the
        // full and photo loops also stop the face detector.
        running = false;
    }

    public void setCitizenPhotoMode(boolean citizenPhotoMode) {
        // Takes effect only the next time run starts; unlike setMrzOnlyMode it does not restart
        // the loop, and it is ignored while mrzOnlyMode is true.
        this.citizenPhotoMode = citizenPhotoMode;
    }

    /**
     * The mode is read only when run starts, so a running loop is ended and run again in the new
     * mode on a new thread.
     */
    public void setMrzOnlyMode(boolean mrzOnlyMode) {
        this.mrzOnlyMode = mrzOnlyMode;
        // With running false the mode is only stored and no loop is started.
        if (running == true) {
            stopRunning();
            // A runner that was never started is started directly below, so calling start on it
            // afterwards would throw IllegalThreadStateException.
            if (m_Runner.getState() != State.NEW) {
                // A stop made before the loop begins is overwritten there, so it is repeated
                // until the loop has ended.
                while (m_Runner.isAlive()) {
                    stopRunning();
                    try {
                        // join waits at most 10 ms, so the stop can be repeated between waits.
                        m_Runner.join(pollInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A finished Thread cannot be started again, so run is handed to a new Thread that
                // shares this worker's fields.
                m_Runner = new Thread(this);
            }
            m_Runner.start();
        }
    }

    @Override
    public void run() {
        // mrzOnlyMode wins over citizenPhotoMode when both are set.
        if (mrzOnlyMode == true) {
            runMrzOnlyTask();
        } else if (citizenPhotoMode == true) {
            runPhotoTask();
        } else {
            runFullTask();
        }
    }

    /**
     * MRZ-only loop: it reads and publishes the MRZ with no face detection, and each accepted read
     * returns the worker to idle until a new status 1 arrives.
     */
    public void runMrzOnlyTask() {
        while (!m_bReaderReady) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("Start device handler task");

        // The returned version is not used here.
        m_Device.getDeviceVersion();

        /*****************************************************************************************/
        /* Read Data from MRZ                                                                    */
        /*****************************************************************************************/
        m_Device.openDevice();
        // A not-ready DeviceSerialModel is published first, then a second one once the device
        // reports ready, both under the key from getType.
        DeviceSerialModel deviceSerialModel = new DeviceSerialModel();
        deviceSerialModel.setReady(false);
        deviceSerialModel.setSerialNumber(getSerialNumber());
        modelMap.put(deviceSerialModel.getType(), deviceSerialModel);
        // Polls every 10 ms with no time limit.
        while (deviceReady != true) {
            deviceReady = m_Device.getDeviceStatus().isReady();
            logger.info("Device ready status is " + deviceReady);

            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        deviceSerialModel = new DeviceSerialModel();
        deviceSerialModel.setReady(true);
        deviceSerialModel.setSerialNumber(getSerialNumber());
        modelMap.put(deviceSerialModel.getType(), deviceSerialModel);

        m_nState = 1; // MRZ Scanning
        int mrzCounter = 0;
        m_bMRZInfoSended = false;
        // Reset here, so a stop made while the worker was still waiting for the device does not
        // end the new loop at once.
        running = true;
        while (running) {
            // Commands are taken before the state is handled, so a status from the listener or a
            // public method overrides the loop's own state, including one it has just set.
            CardControllerModel cardControlModel = (CardControllerModel) modelMap.get("CardControllerModel");
            if (cardControlModel != null) {
                modelMap.remove(cardControlModel.getType(), cardControlModel);
                this.m_nState = cardControlModel.getStatus();
            }
            CitizenPhotoModel photoModel = (CitizenPhotoModel) modelMap.get("EvtFacePhoto");
            if (photoModel != null) {
                // Photos are not used in this mode, just drop the event
                modelMap.remove(photoModel.getType(), photoModel);
            }
            switch (m_nState) {
                case 0:
                    break;
                case 1:
                    // Entering state 1 clears the per-read flags and the held photo, opens the
                    // reader and publishes that it is open; reading starts on the next pass.
                    mrzPending = false;
                    m_bMRZInfoSended = false;
                    this.citizenPhoto = null;
                    m_Device.openMrzReader();
                    deviceSerialModel.setMrzReaderOpen(true);
                    modelMap.put(deviceSerialModel.getType(), deviceSerialModel);
                    m_nState = 2;
                    break;
                case 2:
                    // This local mrzInfo shadows the field, which is written through this.mrzInfo.
                    CidadMRZInfo mrzInfo = m_Device.readMrzInfo();
                    mrzCounter++;
                    // A read counts only when it is valid, a card is present and the document
                    // number is not empty; otherwise the loop tries again on the next pass.
                    if (mrzInfo.isValid && cardPresent && !mrzInfo.documentNumber.equals("")) {
                        this.mrzInfo = new MRZInfoModel();
                        this.mrzInfo.setBirthDate(mrzInfo.birthDate);
                        this.mrzInfo.setExpireDate(mrzInfo.expireDate);
                        this.mrzInfo.setDocumentNumber(mrzInfo.documentNumber);
                        logger.info(this.mrzInfo.getDocumentNumber());
                        m_Device.closeMrzReader();
                        try {
                            Thread.sleep(500);// Need Delay
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // MRZInfo is put only if the card is still present after the pause, is not
                        // being read and no earlier MRZInfo is pending; an earlier pending one is
                        // kept and this one is not put, yet the flag is still set.
                        if (cardPresent) {
                            if (this.mrzInfo != null) {
                                if (cardStatus != SICI.CardStatus.CARD_READING) {
                                    if (!m_bMRZInfoSended) {
                                        if (!modelMap.containsKey("MRZInfo")) {
                                            modelMap.put("MRZInfo", this.mrzInfo);
                                        }
                                        m_bMRZInfoSended = true;
                                    }
                                }
                            }
                        }
                        // The worker goes idle whether or not MRZInfo was put.
                        m_nState = 0;
                        break;
                    }
                    // After 2001 reads, about 20 s of 10 ms sleeps plus the read time, the timeout
                    // is only logged; the counter restarts and reading goes on in state 2.
                    if (mrzCounter > 2000) {
                        mrzCounter = 0;
                        logger.info("MRZ reading timeout");
                    }
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs once the loop ends, closing the reader whatever state it ended in.
        m_Device.closeMrzReader();
    }

    /**
     * Full loop: after an MRZ read it starts card detection and the face detector, then stays in
     * state 3 streaming face frames until a command moves it.
     */
    public void runFullTask() {
        while (!m_bReaderReady) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Start device handler task");

        m_Device.getDeviceVersion();

        /*****************************************************************************************/
        /* Read Data from MRZ                                                                    */
        /*****************************************************************************************/
        m_Device.openDevice();
        DeviceSerialModel deviceSerialModel = new DeviceSerialModel();
        deviceSerialModel.setReady(false);
        deviceSerialModel.setSerialNumber(getSerialNumber());
        modelMap.put(deviceSerialModel.getType(), deviceSerialModel);
        while (deviceReady != true) {
            deviceReady = m_Device.getDeviceStatus().isReady();
            System.out.println("Device ready status is " + deviceReady);

            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        deviceSerialModel = new DeviceSerialModel();
        deviceSerialModel.setReady(true);
        deviceSerialModel.setSerialNumber(getSerialNumber());
        modelMap.put(deviceSerialModel.getType(), deviceSerialModel);

        m_nState = 1; // MRZ Scanning
        int mrzCounter = 0;
        m_bMRZInfoSended = false;
        running = true;
        while (running) {
            CardControllerModel cardControlModel = (CardControllerModel) modelMap.get("CardControllerModel");
            if (cardControlModel != null) {
                modelMap.remove(cardControlModel.getType(), cardControlModel);
                this.m_nState = cardControlModel.getStatus();
            }
            CitizenPhotoModel photoModel = (CitizenPhotoModel) modelMap.get("EvtFacePhoto");
            // Registration happens at once in any state, and a failure is only logged.
            if (photoModel != null) {
                // Register the citizen photo into the face bank
                modelMap.remove(photoModel.getType(), photoModel);
                if (!m_Device.registerCitizenPhoto(photoModel.getCitizenPhoto())) {
                    logger.warning("Can't register citizen Photo to facebank");
                }
            }
            switch (m_nState) {
                case 0:
                    break;
                case 1:
                    mrzPending = false;
                    m_bMRZInfoSended = false;
                    m_Device.openMrzReader();
                    deviceSerialModel.setMrzReaderOpen(true);
                    modelMap.put(deviceSerialModel.getType(), deviceSerialModel);
                    m_nState = 2;
                    break;
                case 2:
                    CidadMRZInfo mrzInfo = m_Device.readMrzInfo();
                    mrzCounter++;
                    if (mrzInfo.isValid && cardPresent && !mrzInfo.documentNumber.equals("")) {
                        this.mrzInfo = new MRZInfoModel();
                        this.mrzInfo.setBirthDate(mrzInfo.birthDate);
                        this.mrzInfo.setExpireDate(mrzInfo.expireDate);
                        this.mrzInfo.setDocumentNumber(mrzInfo.documentNumber);
                        logger.info(this.mrzInfo.getDocumentNumber());
                        // Card detection is started and the MRZ reader closed before the face
                        // detector starts, with 500 ms after each of the last two steps.
                        m_Device.startCardDetection();
                        m_Device.closeMrzReader();
                        try {
                            Thread.sleep(500);// Need Delay
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        m_Device.startFaceDetector();
                        try {
                            Thread.sleep(500);// Need Delay
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        m_nState = 3;// Run face reader
                        break;
                    }
                    if (mrzCounter > 2000) {
                        mrzCounter = 0;
                        logger.info("MRZ reading timeout");
                    }
                    break;
                case 3:
                    // In this loop MRZInfo is published from state 3 rather than at the read, once
                    // per cycle, and it waits here while the card status is CARD_READING.
                    if (cardPresent) {
                        if (this.mrzInfo != null) {
                            if (cardStatus != SICI.CardStatus.CARD_READING) {
                                if (!m_bMRZInfoSended) {
                                    if (!modelMap.containsKey("MRZInfo")) {
                                        modelMap.put("MRZInfo", this.mrzInfo);
                                    }
                                    m_bMRZInfoSended = true;
                                }
                            }
                        }
                    }
                    // Polled on every pass; a null result or an empty array leaves the previous
                    // frame in the map.
                    CidadFaceInfoArray faceInfo = m_Device.getFaceInfo();
                    if (faceInfo != null) {
                        if (faceInfo.size > 0) {
                            FaceInfoModel faceInfoModel = new FaceInfoModel();
                            faceInfoModel.setFaceImage(toBufferedImage(faceInfo.image));
                            // One rectangle per frame, with liveness fixed to true and the
                            // controller's score.
                            faceInfoModel.addFace(new FaceRectModel(
                                    faceInfo.pos.x, faceInfo.pos.y,
                                    faceInfo.pos.width, faceInfo.pos.height, true, faceInfo.score));

                            if (faceInfoModel != null) {
                                // Put under the model's own type key, so a frame not yet taken is
                                // replaced by the newest one.
                                modelMap.put(faceInfoModel.getType(), faceInfoModel);
                            }
                        }
                    }
                    break;
                case 4:
                    // Status 4 goes straight to idle, and the loop does nothing until the next
                    // command.
                    resetCounter = 0;
                    m_nState = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_Device.closeMrzReader();
        m_Device.stopFaceDetector();
    }

    /**
     * Photo loop: after an MRZ read it parks in state 5 and publishes the MRZ without starting the
     * face detector; a status 3 command or resumeFaceCapture starts it and moves to state 3.
     */
    public void runPhotoTask() {
        while (!m_bReaderReady) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Start device handler task");

        m_Device.getDeviceVersion();

        /*****************************************************************************************/
        /* Read Data from MRZ                                                                    */
        /*****************************************************************************************/
        m_Device.openDevice();
        DeviceSerialModel deviceSerialModel = new DeviceSerialModel();
        deviceSerialModel.setReady(false);
        deviceSerialModel.setSerialNumber(getSerialNumber());
        modelMap.put(deviceSerialModel.getType(), deviceSerialModel);
        while (deviceReady != true) {
            deviceReady = m_Device.getDeviceStatus().isReady();
            System.out.println("Device ready status is " + deviceReady);

            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        deviceSerialModel = new DeviceSerialModel();
        deviceSerialModel.setReady(true);
        deviceSerialModel.setSerialNumber(getSerialNumber());
        modelMap.put(deviceSerialModel.getType(), deviceSerialModel);

        m_nState = 1; // MRZ Scanning
        int mrzCounter = 0;
        m_bMRZInfoSended = false;
        running = true;
        while (running) {
            CardControllerModel cardControlModel = (CardControllerModel) modelMap.get("CardControllerModel");
            if (cardControlModel != null) {
                modelMap.remove(cardControlModel.getType(), cardControlModel);
                // A queued status 3 starts the detector only when coming from state 5; from any
                // other state the loop just switches and the detector is left as it was.
                if (m_nState == 5) {
                    if (cardControlModel.getStatus() == 3) {
                        m_Device.startFaceDetector();
                    }
                }
                this.m_nState = cardControlModel.getStatus();
            }
            CitizenPhotoModel photoModel = (CitizenPhotoModel) modelMap.get("EvtFacePhoto");
            if (photoModel != null) {
                // Keep the citizen photo, it is registered into the face bank during face detection
                modelMap.remove(photoModel.getType(), photoModel);
                // Kept rather than registered at once; the latest event replaces an earlier photo.
                citizenPhoto = photoModel.getCitizenPhoto();
            }
            switch (m_nState) {
                case 0:
                    break;
                case 1:
                    mrzPending = false;
                    m_bMRZInfoSended = false;
                    // Because the photo is cleared here, a photo event has to arrive after the
                    // reader is reopened to be registered in state 3.
                    this.citizenPhoto = null;
                    m_Device.openMrzReader();
                    deviceSerialModel.setMrzReaderOpen(true);
                    modelMap.put(deviceSerialModel.getType(), deviceSerialModel);
                    m_nState = 2;
                    break;
                case 2:
                    CidadMRZInfo mrzInfo = m_Device.readMrzInfo();
                    mrzCounter++;
                    if (mrzInfo.isValid && cardPresent && !mrzInfo.documentNumber.equals("")) {
                        this.mrzInfo = new MRZInfoModel();
                        this.mrzInfo.setBirthDate(mrzInfo.birthDate);
                        this.mrzInfo.setExpireDate(mrzInfo.expireDate);
                        this.mrzInfo.setDocumentNumber(mrzInfo.documentNumber);
                        logger.info(this.mrzInfo.getDocumentNumber());
                        m_Device.startCardDetection();
                        m_Device.closeMrzReader();
                        try {
                            Thread.sleep(500);// Need Delay
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        m_nState = 5;// Run photo catcher
                        break;
                    }
                    if (mrzCounter > 2000) {
                        mrzCounter = 0;
                        logger.info("MRZ reading timeout");
                    }
                    break;
                case 3:
                    CidadFaceInfoArray faceInfo = m_Device.getFaceInfo();
                    // Nothing here clears the held photo, so registration is attempted again on
                    // every 10 ms pass in state 3, with failures only logged.
                    if (citizenPhoto != null) {
                        if (!m_Device.registerCitizenPhoto(citizenPhoto)) {
                            logger.warning("Can't register citizen Photo to facebank");
                        }
                    }
                    if (faceInfo != null) {
                        if (faceInfo.size > 0) {
                            FaceInfoModel faceInfoModel = new FaceInfoModel();
                            faceInfoModel.setFaceImage(toBufferedImage(faceInfo.image));
                            faceInfoModel.addFace(new FaceRectModel(
                                    faceInfo.pos.x, faceInfo.pos.y,
                                    faceInfo.pos.width, faceInfo.pos.height, true, faceInfo.score));

                            if (faceInfoModel != null) {
                                modelMap.put(faceInfoModel.getType(), faceInfoModel);
                            }
                        }
                    }
                    break;
                case 4:
                    resetCounter = 0;
                    m_nState = 0;
                    break;
                case 5:
                    // State 5 publishes the MRZ once and polls no face frames until state 3.
                    if (cardPresent) {
                        if (this.mrzInfo != null) {
                            if (cardStatus != SICI.CardStatus.CARD_READING) {
                                if (!m_bMRZInfoSended) {
                                    if (!modelMap.containsKey("MRZInfo")) {
                                        modelMap.put("MRZInfo", this.mrzInfo);
                                    }
                                    m_bMRZInfoSended = true;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_Device.closeMrzReader();
        m_Device.stopFaceDetector();
    }

    /**
     * Runs on whichever thread delivers the events, so its sleeps block that thread and its writes
     * to the worker's fields cross threads.
     */
    class CardStateListener implements SICIListener {
        private SICI.Event lastEvent = SICI.Event.NONE_EVENT;

        @Override
        public void onSICIEvent(CitizenInfoModel citizenInfoModel, SICI.Event event) {
            logger.info("EVENT " + event.toString());
            lastEvent = event;

            switch (event) {
                case NONE_EVENT:
                    break;
                case CARD_EVENT:
                    // Stored before the branches, so the loops also see statuses such as
                    // CARD_READING, not just presence.
                    cardStatus = citizenInfoModel.getCardStatus();
                    if (cardStatus == SICI.CardStatus.CARD_PRESENT) {
                        cardPresent = true;
                        // A card that arrives outside idle does not restart the reader; only idle
                        // queues the start command.
                        if (m_nState == 0) {
                            CardControllerModel cardControlModel = new CardControllerModel();
                            cardControlModel.setStatus(1);
                            modelMap.put("CardControllerModel", cardControlModel);

                            logger.info("START MRZ READER");
                        }
                    } else if (cardStatus == SICI.CardStatus.CARD_NOT_PRESENT) {
                        cardPresent = false;
                        // On removal in any non-idle state, the MRZ reader is closed in states 1
                        // and 2 and the face detector stopped in states 3 and 5. Each step is
                        // followed by a 200 ms pause on the calling thread, then status 0 is queued.
                        if (m_nState != 0) {
                            if (m_nState == 1 || m_nState == 2) {
                                m_Device.closeMrzReader();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (m_nState == 3 || m_nState == 5) {
                                m_Device.stopFaceDetector();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            CardControllerModel cardControlModel = new CardControllerModel();
                            cardControlModel.setStatus(0);
                            modelMap.put("CardControllerModel", cardControlModel);

                            logger.info("SET DEVICE IDLE");
                        }
                    } else if (cardStatus == SICI.CardStatus.READER_READY) {
                        // Releases the wait at the top of the loops; READER_NOT_READY only clears
                        // it, which does not pause a loop already running.
                        m_bReaderReady = true;
                    } else if (cardStatus == SICI.CardStatus.READER_NOT_READY) {
                        m_bReaderReady = false;
                    }
                    break;
                // These events carry nothing this listener acts on.
                case INFOR_EVENT:
                case CITIZEN_EVENT:
                case IMAGE_EVENT:
                case FACE_EVENT:
                case CERT_EVENT:
                case ERROR_EVENT:
                default:
                    break;
            }
        }
    }

}
