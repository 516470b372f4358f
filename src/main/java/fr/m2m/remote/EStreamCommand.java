package fr.m2m.remote;

/**
 * ID des paquets du channel de stream
 */
public enum EStreamCommand {

    /**
     * These values identify packets on the stream channel, so both peers must agree on them.
     */
    START(1), STARTOK(2), STREAM(3), END(4), ENDOK(5), CLOSE(6);

    private final int value;

    private EStreamCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
