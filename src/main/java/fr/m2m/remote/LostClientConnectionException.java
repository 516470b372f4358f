/*
 * Checked exception carrying only a message, declared by the server waits.
 */
package fr.m2m.remote;

public class LostClientConnectionException extends Exception {

    public LostClientConnectionException(String message) {
        super(message);
    }

}
