/*
 * Two card-state flags, both starting false, with no behaviour of their own.
 */
package org.bririvik.id.model;

public class CardInfo {
    public boolean isCardPresent = false;
    public boolean isCardReadCompleted = false;
}
