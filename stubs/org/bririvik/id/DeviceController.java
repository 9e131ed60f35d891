// STAND-IN for the maker's device SDK (MRZ camera, face camera, face engine): see the class comment.
package org.bririvik.id;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bririvik.id.model.DeviceSerialModel;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * STAND-IN for the maker's device SDK (MRZ camera, face camera and face engine), which is not
 * here. The MRZ camera reads the MRZ of the card in the slot (the card folder of CardSlotChip,
 * setting sici.card). The face camera, while started, gives frames of the image named by the
 * setting sici.camera. The face engine takes the whole image as the face; its feature is the
 * image's 32x32 grey levels, centred and of unit length, and a score is the cosine of two
 * features: the one given or, when none is, the registered citizen photo's.
 */
public class DeviceController {
    private static final Logger logger = Logger.getLogger(DeviceController.class.getName());
    private boolean deviceOpen = false;
    private boolean mrzReaderOpen = false;
    private boolean faceDetectorOpen = false;
    private float[] citizenFeature = null;

    public DeviceController(String deviceName) {
        logger.setLevel(SICI.LOG_LEVEL);
    }

    /**
     * The device's own authorization is not stood in for: it refuses.
     */
    public boolean authorize(String deviceSerialNumber) {
        return false;
    }

    public String getDeviceName() {
        return "Stand-in device";
    }

    public String getSerialNumber() {
        return System.getProperty("sici.serial", "STANDIN-0001");
    }

    public String getDeviceVersion() {
        return "stand-in";
    }

    public void openDevice() {
        deviceOpen = true;
    }

    public DeviceSerialModel getDeviceStatus() {
        DeviceSerialModel status = new DeviceSerialModel();
        status.setReady(deviceOpen);
        status.setSerialNumber(getSerialNumber());
        status.setMrzReaderOpen(mrzReaderOpen);
        status.setFaceDetectorOpen(faceDetectorOpen);
        return status;
    }

    public void openMrzReader() {
        mrzReaderOpen = true;
    }

    public void closeMrzReader() {
        mrzReaderOpen = false;
    }

    /**
     * The chip reader sees the same card folder: there is nothing to start.
     */
    public void startCardDetection() {
    }

    public void startFaceDetector() {
        faceDetectorOpen = true;
    }

    public void stopFaceDetector() {
        faceDetectorOpen = false;
    }

    /**
     * The TD1 MRZ of the card in the slot. No card, or a check digit that does not match, gives a
     * result that is not valid.
     */
    public CidadMRZInfo readMrzInfo() {
        CidadMRZInfo info = new CidadMRZInfo();
        if (!mrzReaderOpen || !CardSlotChip.cardFolder().isDirectory()) {
            return info;
        }
        try {
            Properties card = CardSlotChip.cardProperties();
            String mrz = card.getProperty("mrz", "").replace("\n", "");
            String line1 = mrz.substring(0, 30);
            String line2 = mrz.substring(30, 60);
            info.isValid = mrz.length() == 90
                    && MRZInfo.checkDigit(line1.substring(5, 14)) == line1.charAt(14)
                    && MRZInfo.checkDigit(line2.substring(0, 6)) == line2.charAt(6)
                    && MRZInfo.checkDigit(line2.substring(8, 14)) == line2.charAt(14)
                    && MRZInfo.checkDigit(line1.substring(5) + line2.substring(0, 7) + line2.substring(8, 15)
                            + line2.substring(18, 29)) == line2.charAt(29);
            if (info.isValid) {
                MRZInfo mrzInfo = new MRZInfo(mrz);
                info.documentNumber = mrzInfo.getDocumentNumber();
                info.birthDate = mrzInfo.getDateOfBirth();
                info.expireDate = mrzInfo.getDateOfExpiry();
            }
        } catch (IOException | RuntimeException e) {
            logger.warning("MRZ of the card " + e);
            info.isValid = false;
        }
        return info;
    }

    /**
     * A frame of the camera image while the face camera runs, else null.
     */
    public CidadFaceInfoArray getFaceInfo() {
        if (!faceDetectorOpen) {
            return null;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new File(System.getProperty("sici.camera", "camera.jpg")));
        } catch (IOException e) {
            logger.warning("Camera image " + e);
            return null;
        }
        if (image == null) {
            return null;
        }
        BufferedImage frame = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        frame.getGraphics().drawImage(image, 0, 0, null);
        CidadFaceInfoArray faces = new CidadFaceInfoArray();
        faces.size = 1;
        faces.image = new CidadImageData();
        faces.image.width = frame.getWidth();
        faces.image.height = frame.getHeight();
        faces.image.channels = 3;
        faces.image.data = ((DataBufferByte) frame.getRaster().getDataBuffer()).getData();
        faces.pos = new Rectangle(0, 0, frame.getWidth(), frame.getHeight());
        faces.score = compare(feature(frame), citizenFeature);
        return faces;
    }

    /**
     * The face of the image given in Base64. The four flags choose steps of the maker's engine;
     * the stand-in always does them all.
     */
    public CidadFaceInfo detectFace(String imageBase64, boolean detect, boolean liveness, boolean quality,
            boolean flag, float[] feature) {
        CidadFaceInfo info = new CidadFaceInfo();
        BufferedImage image = decode(imageBase64);
        if (image == null) {
            return info;
        }
        info.pos = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        info.liveness = true;
        info.quality = true;
        info.feature = feature(image);
        boolean featureGiven = false;
        for (int i = 0; feature != null && i < feature.length; i++) {
            featureGiven |= feature[i] != 0;
        }
        info.score = compare(info.feature, featureGiven ? feature : citizenFeature);
        return info;
    }

    public boolean registerCitizenPhoto(String photoBase64) {
        BufferedImage image = decode(photoBase64);
        if (image == null) {
            return false;
        }
        citizenFeature = feature(image);
        return true;
    }

    private static BufferedImage decode(String imageBase64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(imageBase64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static float[] feature(BufferedImage image) {
        BufferedImage grey = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = grey.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, 32, 32, null);
        graphics.dispose();
        float[] feature = grey.getRaster().getPixels(0, 0, 32, 32, new float[1024]);
        float mean = 0;
        for (float value : feature) {
            mean += value / feature.length;
        }
        float norm = 0;
        for (int i = 0; i < feature.length; i++) {
            feature[i] -= mean;
            norm += feature[i] * feature[i];
        }
        for (int i = 0; i < feature.length; i++) {
            feature[i] /= norm == 0 ? 1 : (float) Math.sqrt(norm);
        }
        return feature;
    }

    private static float compare(float[] feature, float[] reference) {
        if (reference == null || reference.length != feature.length) {
            return 0;
        }
        float score = 0;
        for (int i = 0; i < feature.length; i++) {
            score += feature[i] * reference[i];
        }
        return Math.max(0, score);
    }
}
