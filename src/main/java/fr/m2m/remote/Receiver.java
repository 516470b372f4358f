package fr.m2m.remote;

import java.nio.ByteBuffer;

/**
 * Reçoit les données du stream côté client
 */
public interface Receiver {

    /**
     * Called once per stream frame, in order; the buffer holds exactly that frame's bytes.
     */
    void receive(ByteBuffer buffer);

}
