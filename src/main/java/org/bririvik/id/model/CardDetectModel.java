package org.bririvik.id.model;

/**
 * Put when a card is inserted into the chip reader.
 */
public class CardDetectModel extends ConcurrentModel {

    public CardDetectModel() {
        super();
        type = "CardDetect";
    }
}
