/*
 * Holds a mutable status code together with an optional details node. The codes 0 to 3 double as
 * indexes into the display names.
 */
package it.reply.sytel.exist.administration;

import org.w3c.dom.Node;

public class TaskStatus {
	
	public static final short UNKNOWN = 0;
	public static final short RUNNING = 1;
	public static final short COMPLETED = 2;
	public static final short STOPPED = 3;
	
	/**
	 * Each code is used directly as an index here, so toString and statusString throw
	 * ArrayIndexOutOfBoundsException for any code outside 0 to 3, negatives included.
	 */
	private static String[] statusStrings = {"UNKNOWN","RUNNING","COMPLETED","STOPPED"};
	public static final String INITIAL_STATUS = "Unknown";
	private short status = UNKNOWN;
	private Node details = null;
	
	public TaskStatus(short status, Node details){
		this.details = details;
		this.status = status;
	}
	
	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public Node getDetails() {
		return details;
	}

	public void setDetails(Node details) {
		this.details = details;
	}

	@Override
	public String toString(){
		return statusStrings[status];
	}
	
	public static String statusString(int status){
		return statusStrings[status];
	}
}
