/*
 * Drives the chip reader through three keys of the shared model map: it puts Info status models
 * and CardDetect models, and it takes MRZInfo models. Card presence is reported only when it
 * changes. A chip read runs on this thread, so polling pauses until readCard returns.
 */
package org.bririvik.id;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.bririvik.id.model.CardDetectModel;
import org.bririvik.id.model.ConcurrentModel;
import org.bririvik.id.model.InfoModel;
import org.bririvik.id.model.MRZInfoModel;

/**
 * The chip reader's thread. It reports the reader ready, then polls the first terminal for cards
 * coming and going, and reads the chip of the card whose MRZ the device has put in the model map.
 */
public class SICIAgent extends Thread {
    private static final Logger logger = Logger.getLogger(SICIAgent.class.getName());
    private final ConcurrentHashMap<String, ConcurrentModel> modelMap;
    /**
     * Milliseconds between polls, both while waiting for the ready report to be taken and in the
     * main loop.
     */
    private final int pollInterval = 10;
    /**
     * Volatile because close is called from another thread; each loop sees the change at its next
     * check.
     */
    private volatile boolean running = true;
    /**
     * Stays null until run finds a terminal, so isChipAuthPassed reports false before then, or
     * when there is no reader at all.
     */
    private ChipCardReader chipCardReader = null;

    public SICIAgent(ConcurrentHashMap<String, ConcurrentModel> modelMap) {
        this.modelMap = modelMap;
        logger.setLevel(SICI.LOG_LEVEL);
    }

    /**
     * The chip-authentication result of the last read.
     */
    public boolean isChipAuthPassed() {
        return chipCardReader != null && chipCardReader.isChipAuthPassed();
    }

    public void close() {
        running = false;
    }

    @Override
    public void run() {
        CardTerminal terminal;
        try {
            List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
            if (terminals.isEmpty()) {
                logger.warning("No card reader");
                return;
            }
            terminal = terminals.get(0);
        } catch (CardException e) {
            logger.warning("Card reader " + e);
            return;
        }
        logger.info("Card reader " + terminal.getName());
        chipCardReader = new ChipCardReader(terminal, modelMap);
        modelMap.put("Info", new InfoModel(SICI.CardStatus.READER_READY));
        // The reader is reported ready before any card
        while (running && modelMap.containsKey("Info")) {
            sleep();
        }
        // Because this starts as absent, a card already in the reader when polling begins produces
        // a CardDetect on the first pass.
        boolean cardPresent = false;
        while (running) {
            try {
                boolean present = terminal.isCardPresent();
                if (present && !cardPresent) {
                    modelMap.put("CardDetect", new CardDetectModel());
                } else if (!present && cardPresent) {
                    modelMap.put("Info", new InfoModel(SICI.CardStatus.CARD_NOT_PRESENT));
                }
                cardPresent = present;
                // remove takes the MRZ and clears the key in one step, so each MRZ put into the
                // map triggers one read, however long ago it was put.
                MRZInfoModel mrzInfo = (MRZInfoModel) modelMap.remove("MRZInfo");
                if (mrzInfo != null) {
                    modelMap.put("Info", new InfoModel(SICI.CardStatus.CARD_READING));
                    chipCardReader.readCard(mrzInfo);
                }
            } catch (CardException e) {
                // If isCardPresent threw, cardPresent keeps its old value, and the change is
                // reported on a later successful poll.
                logger.warning("Card reader " + e);
            }
            sleep();
        }
    }

    /**
     * An interrupt only cuts one pause short, because sleep clears the interrupt flag when it
     * throws; only close ends the thread.
     */
    private void sleep() {
        try {
            Thread.sleep(pollInterval);
        } catch (InterruptedException e) {
            logger.warning("Can't sleep");
        }
    }
}
