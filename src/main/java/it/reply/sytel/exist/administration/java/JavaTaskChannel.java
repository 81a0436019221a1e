package it.reply.sytel.exist.administration.java;

import it.reply.sytel.exist.administration.TaskChannel;

/**
 * Abstract superclass for all JAVA Task Channels
 */
public abstract class JavaTaskChannel extends TaskChannel {

    /**
     * Adds no state of its own to TaskChannel.
     */
    public JavaTaskChannel() {

    }
}
