package it.reply.sytel.flowapp.evt.util.shutdown;

import it.reply.sytel.flowapp.evt.interfaces.Event;

/**
 * This Event is fired each time a shutdown request arises.
 * 
 */
public class ShutdownEvent implements Event {
    /**
     * ShutdownEventSelector matches events by this exact string, so changing it changes which
     * events are selected.
     */
    static final String TYPE = "it.reply.sytel.flowapp.evt.Shutdown";

    static final String DESCRIPTION = "JVM shutdown event";

    private Object source = null;

    /**
     * Public constructor.
     * Default Shutdown source. Leaving the constructor without parameters is allowed.
     */
    public ShutdownEvent() {
        // With no argument, the source is the shared ShutdownEventListener.SOURCE constant.
        this.source = ShutdownEventListener.SOURCE;
    }

    /**
     *@param source -
     *            Shutdown source. The source of the Shutdown Event: some object
     *            that identify who is sending the Shutdown Event.
     */
    public ShutdownEvent(Object source) {
        this.source = source;
    }
    
    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.Event#getName()
     */
    public final String getName() {
        return "Shutdown";
    }

    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.Event#getType()
     */
    public final String getType() {
        return TYPE;
    }

    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.Event#getCode()
     */
    public final long getCode() {
        // Always 0. Shutdown events are told apart by TYPE, not by code.
        return 0;
    }

    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.Event#getSource()
     */
    public final Object getSource() {
        return source;
    }

    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.Event#getDescription()
     */
    public final String getDescription() {
        return DESCRIPTION;
    }
    
    public final String toString() {
        return  TYPE + " - " + DESCRIPTION;
    }
}
