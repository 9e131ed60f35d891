package org.bririvik.id.model;

/**
 * The citizen data of DG13, dates as the card stores them (dd/MM/yyyy). A field whose entry is
 * absent from the card stays null.
 */
public class EFDG13Model {
    public String idNumber;
    public String fullName;
    public String dateOfBirth;
    public String gender;
    public String nationality;
    public String ethnicity;
    public String religion;
    public String placeOfOrigin;
    public String placeOfResidence;
    public String personalIdentification;
    public String dateOfIssue;
    public String dateOfExpiry;
    public String fatherName;
    public String motherName;
    public String wifeName;
    public String spouseName;
    public String oldIdNumber;
    public String cardId;
}
