package it.reply.sytel.exist.util.shell;

import it.reply.sytel.exist.log.EAILogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class implements an Extension of the java.lang.Process that includes
 * a Timeout Timer to execute commands and kill them when they don't execute
 * in a given timeout.
 *
 */
public class TimeoutProcess extends Process {

	// Class Logger
   private static final Logger logger = EAILogger.getLogger(TimeoutProcess.class);
  
	/**
     * Static Factory Method for Timeout Process creation
     * @param command string varying depending on the underlying exec implementation
     * @param envp array of strings with environment variable setups in the form name=value
     * @param dir Working directory for the subprocess
     * @param timeout Timeout in ms
     * @return a Process with Timeout
     * @throws IOException On I/O errors, exec failures
     */
	public static Process exec(String command, String []envp, File dir, long timeout) throws IOException {
		// The command starts at once, and the timeout counts from construction, not from waitFor.
		return (new TimeoutProcess(command, envp, dir, timeout));
	}
    
  
   /**
    * Destroys the underlying process and cancels the timeout task
    */
   public void destroy() {
       // The timer is cancelled first so its task cannot fire later against an already destroyed
       // process.
       this.timer.cancel();
       this.internalProcess.destroy();
   }

   /**
    * Wraps the normal exitValue 
    * @return Process exit value
    */
   public int exitValue() {
       return this.internalProcess.exitValue();
   }

   /**
    * Returns the error stream of spawned process
    * @return An InputStream object
    */
   public InputStream getErrorStream() {
       return this.internalProcess.getErrorStream();
   }

   /**
    * Returns the input stream of spawned process 
    * @return An InputStream object
    */
   public InputStream getInputStream() {
       return this.internalProcess.getInputStream();
   }

   /**
    * Returns the output stream of spawned process, 
    * which is also the input stream for the process
    * @return An OutputStream object
    */
   public OutputStream getOutputStream() {
       return this.internalProcess.getOutputStream();
   }

   /**
    * Waits for the underlying process to terminate and cancels
    * the Timeout Task
    * @throws InterruptedException When the thread waiting the Process is interrupted
    * @return Process exit status
    */
   public int waitFor() throws InterruptedException {
       // If the timeout fires first, the task destroys the process and this call returns that
       // process's exit code.
       int exitCode = this.internalProcess.waitFor();
       this.timer.cancel();
       return exitCode;
   }


   /**
    * Timer for the timeout task and effective java.lang.Process used internally to run commands
    */
   private Timer timer = null;
   private Process internalProcess = null;

	/**
	 * Private Constructor for TimeoutProcess object 
	 */
   private TimeoutProcess(String command, String []envp, File dir, long tout) throws IOException {
       
   	// Create underlying java.lang.Process
   	this.internalProcess = Runtime.getRuntime().exec(command, envp, dir);
    
   	// Create task timer and schedule timeout process
       this.timer = new Timer(true);
       // The timer thread is a daemon, so a pending timeout never keeps the JVM alive.
       TimerTask task = new ProcessTimerTask(this.internalProcess);
       // A negative tout makes schedule throw IllegalArgumentException after the process has
       // already started.
       timer.schedule(task, tout);
   }


   /**
    * Timeout Timer Task
    */
   private static class ProcessTimerTask extends TimerTask{
       private Process proc;

       private ProcessTimerTask(Process p){
           this.proc = p;
       }

       public void run(){
           logger.warn("Spawned external process TIMED OUT");
           // Only the underlying process is destroyed; a waitFor caller then returns and cancels
           // the timer.
           this.proc.destroy();
       }
   }

}
