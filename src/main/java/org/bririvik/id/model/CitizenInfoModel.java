/*
 * Gathers everything reported about one card session into one mutable record under the key
 * CitizenInfo. It holds fourteen citizen strings, the card, face, certificate and information
 * statuses, the chip photo and signer certificate, the face image and rectangles, device flags and
 * serial, both authentication results and the raw card files. The constructor runs reset, so a new
 * instance and a reset one hold the same state. The citizen strings have getters but no setters of
 * their own; they change only through setCitizenInfo.
 */
package org.bririvik.id.model;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.bririvik.id.CitizenInfo;
import org.bririvik.id.SICI;

/**
 * What listeners are told of the card, the citizen, the face camera and the device.
 */
public class CitizenInfoModel extends ConcurrentModel {
    /**
     * These fields are named as in CitizenModel rather than as in CitizenInfo; setCitizenInfo does
     * the mapping.
     */
    private String documentNumber;
    private String fullName;
    private String dayOfBirth;
    private String sex;
    private String ethnic;
    private String religion;
    private String placeOfOrigin;
    private String placeOfResident;
    private String identifyCharacteristics;
    private String cardIssueDate;
    private String expiredDate;
    private String fatherName;
    private String motherName;
    private String oldIDCardNumber;

    /**
     * After reset these four start at READER_NOT_READY and NONE; only the card and information
     * statuses can be read back from this class.
     */
    private SICI.CardStatus cardStatus;
    private SICI.FaceStatus faceStatus;
    private SICI.CertStatus certStatus;
    private SICI.InforStatus inforStatus;
    /**
     * Stored by reference: setPhoto keeps the caller's array, so later changes to that array show
     * here.
     */
    private byte[] photo;
    private String dsCert;
    private String errorDetail;
    private BufferedImage faceImage;
    private FaceRectModel faceRectModel;
    /**
     * Never null after construction, since reset installs an empty list and the setter installs a
     * copy.
     */
    private ArrayList<FaceRectModel> faceRectModelArrayList;
    private boolean deviceReady;
    private boolean mrzReaderOpen;
    private boolean faceDetectorOpen;
    private String serialNumber;
    private boolean cardAAAuth;
    private boolean cardPAAuth;
    private CardFileModel cardFileModel;

    public CitizenInfoModel() {
        super();
        type = "CitizenInfo";
        reset();
    }

    /**
     * Clears the citizen and everything read from the card or the cameras; the card status goes
     * back to READER_NOT_READY, as in InfoModel.
     */
    public void reset() {
        // The citizen is cleared through setCitizenInfo with a fresh CitizenInfo, so the citizen
        // fields take whatever a new CitizenInfo holds by default.
        setCitizenInfo(new CitizenInfo());
        cardStatus = SICI.CardStatus.READER_NOT_READY;
        faceStatus = SICI.FaceStatus.NONE;
        certStatus = SICI.CertStatus.NONE;
        inforStatus = SICI.InforStatus.NONE;
        photo = null;
        dsCert = null;
        errorDetail = null;
        faceImage = null;
        faceRectModel = null;
        faceRectModelArrayList = new ArrayList<>();
        deviceReady = false;
        mrzReaderOpen = false;
        faceDetectorOpen = false;
        serialNumber = null;
        cardAAAuth = false;
        cardPAAuth = false;
        cardFileModel = null;
    }

    /**
     * Copies fourteen of the DG13 values and renames them on the way, for example idNumber to
     * documentNumber, gender to sex and personalIdentification to identifyCharacteristics.
     * nationality, wifeName, spouseName and cardId are not carried over. Every citizen field is
     * overwritten, with null where the source has none, while the statuses, photo and everything
     * else stay as they were. A null argument throws NullPointerException.
     */
    public void setCitizenInfo(CitizenInfo citizenInfo) {
        documentNumber = citizenInfo.idNumber;
        fullName = citizenInfo.fullName;
        dayOfBirth = citizenInfo.dateOfBirth;
        sex = citizenInfo.gender;
        ethnic = citizenInfo.ethnicity;
        religion = citizenInfo.religion;
        placeOfOrigin = citizenInfo.placeOfOrigin;
        placeOfResident = citizenInfo.placeOfResidence;
        identifyCharacteristics = citizenInfo.personalIdentification;
        cardIssueDate = citizenInfo.dateOfIssue;
        expiredDate = citizenInfo.dateOfExpiry;
        fatherName = citizenInfo.fatherName;
        motherName = citizenInfo.motherName;
        oldIDCardNumber = citizenInfo.oldIdNumber;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDayOfBirth() {
        return dayOfBirth;
    }

    public String getSex() {
        return sex;
    }

    public String getEthnic() {
        return ethnic;
    }

    public String getReligion() {
        return religion;
    }

    public String getPlaceOfOrigin() {
        return placeOfOrigin;
    }

    public String getPlaceOfResident() {
        return placeOfResident;
    }

    public String getIdentifyCharacteristics() {
        return identifyCharacteristics;
    }

    public String getCardIssueDate() {
        return cardIssueDate;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getMotherName() {
        return motherName;
    }

    public String getOldIDCardNumber() {
        return oldIDCardNumber;
    }

    public SICI.CardStatus getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(SICI.CardStatus cardStatus) {
        this.cardStatus = cardStatus;
    }

    public void setFaceStatus(SICI.FaceStatus faceStatus) {
        this.faceStatus = faceStatus;
    }

    public void setCertStatus(SICI.CertStatus certStatus) {
        this.certStatus = certStatus;
    }

    public SICI.InforStatus getInforStatus() {
        return inforStatus;
    }

    public void setInforStatus(SICI.InforStatus inforStatus) {
        this.inforStatus = inforStatus;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getDsCert() {
        return dsCert;
    }

    public void setDsCert(String dsCert) {
        this.dsCert = dsCert;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public BufferedImage getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(BufferedImage faceImage) {
        this.faceImage = faceImage;
    }

    public FaceRectModel getFaceRectModel() {
        return faceRectModel;
    }

    public void setFaceRectModel(FaceRectModel faceRectModel) {
        this.faceRectModel = faceRectModel;
    }

    /**
     * Empties the current list in place; unlike the setter, it keeps the same list object.
     */
    public void clearFaceRectModelArray() {
        faceRectModelArrayList.clear();
    }

    public void setFaceRectModelArrayList(ArrayList<FaceRectModel> faceRectModelArrayList) {
        // Copies the given list, so the caller's later edits don't reach this model; a null list
        // throws NullPointerException from the ArrayList constructor.
        this.faceRectModelArrayList = new ArrayList<>(faceRectModelArrayList);
    }

    public boolean isDeviceReady() {
        return deviceReady;
    }

    public void setDeviceReady(boolean deviceReady) {
        this.deviceReady = deviceReady;
    }

    public boolean isMrzReaderOpen() {
        return mrzReaderOpen;
    }

    public void setMrzReaderOpen(boolean mrzReaderOpen) {
        this.mrzReaderOpen = mrzReaderOpen;
    }

    public void setFaceDetectorOpen(boolean faceDetectorOpen) {
        this.faceDetectorOpen = faceDetectorOpen;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isCardAAAuth() {
        return cardAAAuth;
    }

    public void setCardAAAuth(boolean cardAAAuth) {
        this.cardAAAuth = cardAAAuth;
    }

    public boolean isCardPAAuth() {
        return cardPAAuth;
    }

    public void setCardPAAuth(boolean cardPAAuth) {
        this.cardPAAuth = cardPAAuth;
    }

    public CardFileModel getCardFileModel() {
        return cardFileModel;
    }

    /**
     * Holds the card files by reference; reset sets this back to null.
     */
    public void setCardFileModel(CardFileModel cardFileModel) {
        this.cardFileModel = cardFileModel;
    }
}
