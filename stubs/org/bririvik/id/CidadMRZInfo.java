package org.bririvik.id;

/**
 * STAND-IN for the MRZ result type of the maker's device SDK (see DeviceController).
 */
public class CidadMRZInfo {
    public boolean isValid = false;
    public String documentNumber = "";
    public String birthDate = "";
    public String expireDate = "";
}
