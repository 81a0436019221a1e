package it.reply.sytel.exist.data.providers;

/**
 * Target of the field setters: each subclass wraps the object the setters write into.
 */
public abstract class OutputDataProvider
{
}
