/*
 * Holds the three MRZ values as strings, each set on its own and null until set, under the type
 * "MRZInfo". DeviceWorkerTest expects the dates in YYMMDD form, such as 990315 for a birth date of
 * 15/03/1999.
 */
package org.bririvik.id.model;

/**
 * The MRZ read by the device's camera; its document number opens the chip.
 */
public class MRZInfoModel extends ConcurrentModel {
    private String documentNumber;
    private String birthDate;
    private String expireDate;

    public MRZInfoModel() {
        super();
        type = "MRZInfo";
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
