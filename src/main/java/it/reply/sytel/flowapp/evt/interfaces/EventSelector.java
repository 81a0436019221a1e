package it.reply.sytel.flowapp.evt.interfaces;

/**
 * Define the operations that an EventSelector must provide.
 * 
 */
public interface EventSelector {

    /**
     * Select the given event.
     * 
     * @param e
     *            the event to be selected.
     * @return true only if the event was selected.
     */
    boolean select(Event e);

    /**
     * Evaluates this object for equality to another object.
     * 
     * @param o
     *            the object that must be tested for equality
     * @return true only if the two objects represent the same selector.
     */
    @Override
    boolean equals(Object o);

    /**
     * Computes the hash code for this object.
     * 
     * @return the hash code value
     */
    @Override
    int hashCode();
}
