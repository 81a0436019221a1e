package it.reply.sytel.flowapp.evt.interfaces;

/**
 * Define the minimum set of operations of a generic Event.
 * 
 */
public interface Event {
    /**
     * Retrieve a brief name for the event.
     * 
     * @return the Name of this Event.
     */
    String getName();

    /**
     * Retrieve the type of this event (as a String).
     * 
     * @return the Type of this Event.
     */
    String getType();

    /**
     * Retrieve an integer representing the type of this event.
     * 
     * @return the Code of this Event.
     */
    long getCode();

    /**
     * Retrieve the object representing the source of this event.
     * 
     * @return the Source of this Event.
     */
    Object getSource();

    /**
     * Retrieve a more detailed description of this event.
     * 
     * @return the textual Description of this Event.
     */
    String getDescription();
}
