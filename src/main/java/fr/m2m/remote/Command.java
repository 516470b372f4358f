package fr.m2m.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Commande : ID (32bits) et paramètres (n bytes)
 */
public class Command {

    private final int id;
    private final byte[] settings;

    /**
     * @param settings les octets restants du buffer sont copiés
     */
    public Command(int id, ByteBuffer settings) {
        this.id = id;
        this.settings = new byte[settings.remaining()];
        // duplicate() leaves the caller's buffer position unchanged.
        settings.duplicate().get(this.settings);
    }

    public int getID() {
        return id;
    }

    /**
     * @return un nouveau buffer (little endian, position 0) sur les paramètres
     */
    public ByteBuffer getSettings() {
        // wrap shares the internal array, so writes through the returned buffer change this
        // command.
        return ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Command)) {
            return false;
        }
        Command other = (Command) obj;
        return id == other.id && Arrays.equals(settings, other.settings);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal commands hash alike.
        return 31 * id + Arrays.hashCode(settings);
    }

}
