package it.reply.sytel.exist.axis2.replyto.util;

/**
 * Declares no members, so it currently holds no state or behavior.
 */
public class CorrelationsTableCleaner {
	
} // end class CorrelationsTableCleaner
