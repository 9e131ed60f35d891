package org.bririvik.id

import javax.smartcardio.CardTerminal

import net.sf.scuba.smartcards.TerminalCardService

/**
 * The card service of a PC/SC terminal, through which ChipCardReader talks to the chip.
 */
class CardChannel(cardTerminal: CardTerminal) : TerminalCardService(cardTerminal)
