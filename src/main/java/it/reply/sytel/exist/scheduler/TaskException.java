/*
 * Checked exception for task setup errors. An optional cause is kept in its own field and shown by
 * getThrowable and toString; it is not passed to Exception, so getCause returns null.
 */
package it.reply.sytel.exist.scheduler;

public class TaskException extends Exception{

	private static final long serialVersionUID = -2727650449352214761L;
	
	private Throwable throwable = null;
	
	public TaskException(String msg){
		super(msg);
	}
	
	public TaskException(String msg,Throwable exc){
		super(msg);
		this.throwable = exc;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Example: the message "bad" with no cause prints TaskException[bad]; with a cause, ", " and
	 * the cause's toString are appended.
	 */
	public String toString(){
		if(this.throwable == null){
			return "TaskException["+this.getMessage()+"]";
		}
		return "TaskException["+this.getMessage()+", "+this.throwable+"]";
	}
}
