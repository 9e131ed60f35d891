/*
 * Runs the desktop side: main shows the citizen form and starts the device agent through
 * SICIDeviceController, and a Timer calls runProcessState about every 100 ms. runProcessState
 * advances a three-state loop by polling the controller, and closing the window stops both the
 * loop and the agent.
 */
package org.bririvik.id;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.bririvik.id.model.ConcurrentModel;

public class Main {
    private static final Logger logger = Logger.getLogger(Main.class.getName());
    @Override
    protected void finalize() {
        try{
            if(agent != null) {
                agent.close();
            }
            if(deviceController != null)
                deviceController.stopAgent();
        }
        catch(Exception ex) {
            logger.warning("close m_testClass error " + ex.getMessage());
        }
    }
    /**
     * Cleared when the window closes, so a timer tick still pending skips the process step.
     */
    private static boolean running = true;
    private static boolean closed = false;
    private static Timer timer = null;
    private static SICIAgent agent = null;
    private static SICIDeviceController deviceController = null;

    enum ProcessState {
        ReadChip, CheckFace, Idle
    }

    /**
     * Current loop state, read and written only by runProcessState on the Timer thread.
     */
    private static ProcessState processState = ProcessState.ReadChip;

    private static int stateIndex = 0;

    public static ConcurrentHashMap<String, ConcurrentModel> concurrentModels = new ConcurrentHashMap<>();

    /**
     * Opens the citizen form, starts the agent and runs the process loop until the window closes.
     */
    public static void main(String[] args) {
        logger.setLevel(SICI.LOG_LEVEL);
        CitizenFormPanel panel = new CitizenFormPanel();
        JFrame frame = new JFrame("SICI");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        // Created and given the panel before startAgent, so device events can fill the form from
        // the first one.
        deviceController = new SICIDeviceController();
        deviceController.setUI(panel);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                running = false;
                // Cancelling the timer before stopAgent ends further polling, though a tick
                // already running may still finish.
                timer.cancel();
                deviceController.stopAgent();
                closed = true;
            }
        });
        frame.setVisible(true);
        deviceController.startAgent();
        timer = new Timer();
        // Runs at once and then about 100 ms after each previous run, on the Timer thread rather
        // than the Swing event thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    runProcessState();
                }
            }
        }, 0, 100);
    }

    /**
     * One step of the process loop: ReadChip until the chip is read, CheckFace until the camera
     * has given a face, which stops the face camera, then Idle until the device is idle.
     */
    static void runProcessState() {
        ProcessState previous = processState;
        switch (processState) {
            case ReadChip:
                if (deviceController.isReadChipDone()) {
                    // Clearing the flag makes the next ReadChip state wait for a fresh
                    // CARD_READ_DONE instead of matching the old one.
                    deviceController.resetReadChip();
                    processState = ProcessState.CheckFace;
                }
                break;
            case CheckFace:
                if (deviceController.isGotFaceFromCamera()) {
                    // stopGetFace sleeps 500 ms on this timer thread, so the next tick comes at
                    // least that much later.
                    deviceController.stopGetFace();
                    processState = ProcessState.Idle;
                }
                break;
            case Idle:
                if (deviceController.isOnIdleState()) {
                    processState = ProcessState.ReadChip;
                }
                break;
        }
        // Logs only on a transition, such as ReadChip to CheckFace, not on every tick.
        if (processState != previous) {
            logger.info("Process state " + processState);
        }
    }
}
