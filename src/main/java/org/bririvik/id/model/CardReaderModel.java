/*
 * Pairs a card reader's name with its ATR text in public fields.
 */
package org.bririvik.id.model;

public class CardReaderModel {
    public String name;
    public String atr;

    public CardReaderModel(String name, String atr) {
        this.name = name;
        this.atr = atr;
    }
}
