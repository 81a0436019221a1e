package it.reply.sytel.flowapp.evt.interfaces;

/**
 * Define a generic EventListener, useless but introduced to be used as a tag interface.
 * 
 */
public interface EventListener {
    // marker interface
}
