/*
 * Copies the fourteen citizen strings of a CitizenInfoModel into public fields. The copy is taken
 * once, at construction, so later changes to the source model don't show here.
 */
package org.bririvik.id.model;

/**
 * The citizen as web clients receive it.
 */
public class CitizenModel {
    public String documentNumber;
    public String fullName;
    public String dayOfBirth;
    public String sex;
    public String ethnic;
    public String religion;
    public String placeOfOrigin;
    public String placeOfResident;
    public String identifyCharacteristics;
    public String cardIssueDate;
    public String expiredDate;
    public String fatherName;
    public String motherName;
    public String oldIDCardNumber;

    /**
     * Leaves every field null.
     */
    public CitizenModel() {
    }

    /**
     * A null citizenInfo throws NullPointerException at the first getter call; null values inside
     * it are copied as null.
     */
    public CitizenModel(CitizenInfoModel citizenInfo) {
        documentNumber = citizenInfo.getDocumentNumber();
        fullName = citizenInfo.getFullName();
        dayOfBirth = citizenInfo.getDayOfBirth();
        sex = citizenInfo.getSex();
        ethnic = citizenInfo.getEthnic();
        religion = citizenInfo.getReligion();
        placeOfOrigin = citizenInfo.getPlaceOfOrigin();
        placeOfResident = citizenInfo.getPlaceOfResident();
        identifyCharacteristics = citizenInfo.getIdentifyCharacteristics();
        cardIssueDate = citizenInfo.getCardIssueDate();
        expiredDate = citizenInfo.getExpiredDate();
        fatherName = citizenInfo.getFatherName();
        motherName = citizenInfo.getMotherName();
        oldIDCardNumber = citizenInfo.getOldIDCardNumber();
    }
}
