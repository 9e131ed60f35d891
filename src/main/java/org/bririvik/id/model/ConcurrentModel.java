package org.bririvik.id.model;

/**
 * Base of the models that travel between threads in the shared model map. The type is the key
 * a model is put under, and the key its consumer removes it by.
 */
public class ConcurrentModel {
    protected String type;

    public String getType() {
        return type;
    }
}
