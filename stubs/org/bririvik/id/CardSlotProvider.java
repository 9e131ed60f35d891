// STAND-IN for a PC/SC card reader, selected by JVM settings alone: see the class comment.
package org.bririvik.id;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * STAND-IN for a PC/SC card reader: a javax.smartcardio provider with one terminal, the card
 * slot, in which a card is present while the card folder (setting sici.card) exists. Its chip is
 * a CardSlotChip. Selected by JVM settings alone: -Djava.security.properties=stubs/java.security
 * and -Djavax.smartcardio.TerminalFactory.DefaultType=CardSlot.
 */
public class CardSlotProvider extends Provider {

    public CardSlotProvider() {
        super("CardSlot", "1.0", "Stand-in card reader");
        put("TerminalFactory.CardSlot", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {
        private final Slot slot = new Slot();

        @Override
        public List<CardTerminal> list(State state) {
            // CARD_INSERTION and CARD_REMOVAL just mean present and absent here, not a change
            // since the last waitForChange as in javax.smartcardio.
            boolean listed = state == State.ALL
                    || slot.isCardPresent() == (state == State.CARD_PRESENT || state == State.CARD_INSERTION);
            return listed ? List.of(slot) : List.of();
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            // Nothing waits here: this method and the slot's wait methods throw instead of
            // blocking.
            throw new CardException("Not stood in for");
        }
    }

    static class Slot extends CardTerminal {

        @Override
        public String getName() {
            return "Stand-in card slot " + CardSlotChip.cardFolder();
        }

        @Override
        public Card connect(String protocol) throws CardException {
            // The protocol argument is ignored, and any string connects over T=1.
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card in " + CardSlotChip.cardFolder());
            }
            try {
                return new SlotCard(new CardSlotChip());
            } catch (Exception e) {
                throw new CardException("Unreadable card", e);
            }
        }

        @Override
        public boolean isCardPresent() {
            return CardSlotChip.cardFolder().isDirectory();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            throw new CardException("Not stood in for");
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            throw new CardException("Not stood in for");
        }
    }

    static class SlotCard extends Card {
        private final CardSlotChip chip;
        private final javax.smartcardio.CardChannel channel = new SlotChannel(this);

        SlotCard(CardSlotChip chip) {
            this.chip = chip;
        }

        @Override
        public ATR getATR() {
            return new ATR(new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public javax.smartcardio.CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public javax.smartcardio.CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Not stood in for");
        }

        /**
         * No exclusive access is taken.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Not stood in for");
        }

        /**
         * Disconnect does nothing, so the channel keeps working after it, whereas
         * javax.smartcardio throws IllegalStateException.
         */
        @Override
        public void disconnect(boolean reset) {
        }
    }

    static class SlotChannel extends javax.smartcardio.CardChannel {
        private final SlotCard card;

        SlotChannel(SlotCard card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            if (!CardSlotChip.cardFolder().isDirectory()) {
                throw new CardException("Card removed");
            }
            return new ResponseAPDU(card.chip.process(command.getBytes()));
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            throw new CardException("Not stood in for");
        }

        @Override
        public void close() {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
