/*
 * Runs a subclass's executeTask when a JMX notification's user data equals the configured task
 * name. Executions go to a private single-thread executor, and a new one is submitted only after
 * the previous one has finished. The running and mustDestroy flags change only under the instance
 * monitor, which handleNotification, destroy and the end of run share. init must run first so
 * TaskData supplies the name. destroy then calls destroyTask at once if the task is idle, or lets
 * run call it when the current execution ends.
 */
package it.reply.sytel.exist.scheduler;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.StdOutLoggerSwitch;

import javax.management.Notification;
import javax.management.NotificationListener;

public abstract class Task implements Runnable, NotificationListener, Configurable {
	
	private String evName = null;
	private long evTimeStamp = 0;
	
	private boolean mustDestroy = false;
	
	private boolean suspended = false;
	
	private boolean running = false;
	
	
	
	/** Executor a thread singolo su cui viene eseguito il task.
	 * */
	private TaskExecutor taskExecutor = null;
	
	private TaskData tdata = new TaskData();
	

	public void init(Configuration node) throws InitializationException{
		try{
			this.tdata.init(node);
		}
		catch(Exception exc){
			throw new InitializationException("Error initializing Task",exc);
		}
	}
	
	/**
	 * Ignored while suspended or after destroy. The user data must be a String. On a match the
	 * timestamp is stored as well, and run later passes the stored name and timestamp to
	 * executeTask.
	 */
	public synchronized void handleNotification(Notification notification, Object obj){
		if (this.mustDestroy || this.suspended){
			return;
		}
		this.evName = (String)notification.getUserData();
		
		if(!this.tdata.getName().equals(evName)){
			return;
		}
		
		this.evTimeStamp = notification.getTimeStamp();
		
		/** Impedisco di schedulare piu' di una istanza dello stesso Task
		 * */
		if(this.taskExecutor == null){
			this.taskExecutor = new TaskExecutor();
		}
		// While a submitted run is unfinished, isDone is false, so the notification is only logged
		// and dropped, not queued.
		if(taskExecutor.isDone()){
			taskExecutor.execute(this);
			this.running = true;
		}else{
			StdOutLoggerSwitch.info("Task ("+this.getTaskName()+") already scheduled!");
		}
	}

	public TaskData getTaskData(){
		return this.tdata;
	}
	
	public String getTaskName(){
		return this.tdata.getName();
	}
	
	public boolean isSuspended() {
		return suspended;
	}

	public void suspend() {
		this.suspended = true;
	}
	
	public void resume() {
		this.suspended = false;
	}
	
	public synchronized void destroy(){
		this.mustDestroy = true;
		
		/** Se il task non e' in esecuzione lo distruggo subito,
		 * altrimenti ci pensa run() al termine dell'esecuzione.
		 * */
		if (!this.running){
			try{ this.destroyTask(); }catch (Exception exc){}
		}
		if (this.taskExecutor != null){
			taskExecutor.shutdown();
		}
	}
	
	protected abstract void executeTask(String eventName, long eventTimeStamp);
	
	protected abstract void destroyTask();
	
	/**
	 * Holds the lazily created executor and the Future of the last submission; isDone is true
	 * before anything has been submitted.
	 */
	private static class TaskExecutor{
		private Future currentlyRunningTask = null;
		private ExecutorService es = null;
		
		private void execute(Runnable task){
			if(es == null){
				this.es = Executors.newSingleThreadExecutor();
			}
			currentlyRunningTask = es.submit(task);
		}
		private boolean isDone(){
			return (currentlyRunningTask == null || currentlyRunningTask.isDone());
		}
		private void shutdown(){
			if(es != null){
				es.shutdown();
			}
		}
		private boolean isShutdown(){
			return (es != null && es.isShutdown());
		}
	}

	/**
	 * Exceptions from executeTask are logged and swallowed, so the finally block always clears
	 * running and calls destroyTask if destroy was requested in the meantime.
	 */
	public void run(){
		try{
			this.executeTask(this.evName,this.evTimeStamp);
		}catch (Exception exc){
			StdOutLoggerSwitch.error("Error handling Task '"+this.getTaskName()+"' - "+exc.getMessage());
			exc.printStackTrace();
		}finally{
			synchronized(this){
				this.running = false;
				if(this.mustDestroy){
					try{ this.destroyTask(); }catch (Exception exc){}
				}
			}
		}
	}
}
