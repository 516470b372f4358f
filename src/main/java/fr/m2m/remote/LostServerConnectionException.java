/*
 * Checked exception carrying only a message, thrown by the client calls.
 */
package fr.m2m.remote;

public class LostServerConnectionException extends Exception {

    public LostServerConnectionException(String message) {
        super(message);
    }

}
