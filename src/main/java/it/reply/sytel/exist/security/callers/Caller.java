package it.reply.sytel.exist.security.callers;

/**
 * Whoever made the request being served (pushed on the SecurityContext).
 */
public interface Caller {
}
