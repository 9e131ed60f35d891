/*
 * Carries the raw bytes of one card read under the key SODFile. DG1 is fixed at construction,
 * while the other data groups and the SOD are added by setters as they are read. toString
 * summarizes which of them are present.
 */
package org.bririvik.id.model;

/**
 * The data groups and the SOD of a card, as read.
 */
public class CardFileModel extends ConcurrentModel {
    private String name;
    private byte[] dg1;
    private byte[] dg2 = null;
    private byte[] dg13 = null;
    private byte[] dg14 = null;
    private byte[] dg15 = null;
    private byte[] sod = null;

    public CardFileModel(String name, byte[] dg1) {
        super();
        type = "SODFile";
        this.name = name;
        this.dg1 = dg1;
    }

    public void setDg2Data(byte[] dg2) {
        this.dg2 = dg2;
    }

    public void setDg13Data(byte[] dg13) {
        this.dg13 = dg13;
    }

    public void setDg14Data(byte[] dg14) {
        this.dg14 = dg14;
    }

    public void setDg15Data(byte[] dg15) {
        this.dg15 = dg15;
    }

    public void setSodData(byte[] sod) {
        this.sod = sod;
    }

    /**
     * Gives "none" for an absent group and otherwise its length, for example "3 bytes" for a
     * three-byte array.
     */
    private static String size(byte[] data) {
        return data == null ? "none" : data.length + " bytes";
    }

    @Override
    public String toString() {
        return name + " " + size(dg1) + ", DG2 " + size(dg2) + ", DG13 " + size(dg13) + ", DG14 " + size(dg14)
                + ", DG15 " + size(dg15) + ", SOD " + size(sod);
    }
}
