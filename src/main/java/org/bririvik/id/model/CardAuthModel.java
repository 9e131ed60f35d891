package org.bririvik.id.model;

/**
 * Result of the chip authentication of the card.
 */
public class CardAuthModel extends ConcurrentModel {
    private boolean cardAuthenticate;

    public CardAuthModel(boolean cardAuthenticate) {
        super();
        type = "CardActiveAuthenticate";
        this.cardAuthenticate = cardAuthenticate;
    }

    public boolean getCardAuthenticate() {
        return cardAuthenticate;
    }
}
