package org.bririvik.id.model;

/**
 * A command to DeviceWorker: the state its loop moves to.
 */
public class CardControllerModel extends ConcurrentModel {
    private int status = 0;

    public CardControllerModel() {
        super();
        type = "CardControllerModel";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
