package org.bririvik.id.model;

/**
 * Result of the passive authentication of the card: its data groups match the hashes of its SOD.
 */
public class CardPassiveAuthModel extends CardAuthModel {

    public CardPassiveAuthModel(boolean cardAuthenticate) {
        super(cardAuthenticate);
        type = "CardPassiveAuthenticate";
    }
}
