package org.bririvik.id;

import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bririvik.id.model.ConcurrentModel;

public class Main {
    private static final Logger logger = Logger.getLogger(Main.class.getName());
    /**
     * Because the resources are static, this closes them whenever any Main instance is collected.
     * Failures are only logged.
     */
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
    private static boolean running = true;
    private static boolean closed = false;
    private static Timer timer = null;
    private static SICIAgent agent = null;
    private static SICIDeviceController deviceController = null;

    enum ProcessState {
        ReadChip, CheckFace, Idle
    }

    /**
     * Processing starts in the chip-reading state.
     */
    private static ProcessState processState = ProcessState.ReadChip;

    private static int stateIndex = 0;

    /**
     * Shared between threads, hence the concurrent map.
     */
    public static ConcurrentHashMap<String, ConcurrentModel> concurrentModels = new ConcurrentHashMap<>();
}
