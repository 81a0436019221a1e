package it.reply.sytel.exist.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * The transaction id of a message: a unique id given to each new message.
 */
public class TID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    /** A new unique id. */
    public TID() {
        this.id = UUID.randomUUID().toString();
    }

    /** The id written by {@link #toString()}. */
    public TID(String id) {
        if (id == null) throw new IllegalArgumentException("TID: null id");
        this.id = id;
    }

    public boolean equals(Object o) {
        return o instanceof TID && ((TID) o).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
