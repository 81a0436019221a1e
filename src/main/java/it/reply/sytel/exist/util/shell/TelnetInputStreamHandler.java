package it.reply.sytel.exist.util.shell;

import it.reply.sytel.exist.log.EAILogger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This is a subclass of Telnet Input stream processing methods
 */
 
public class TelnetInputStreamHandler {

   // Class Logger
   private static final Logger logger = EAILogger.getLogger(TelnetInputStreamHandler.class);

	/**
     * Reads from passed input stream until passed Pattern is matched or passed timeout is reached
     * @param is Input stream to be scanned
     * @param pattern Pattern to be searched for in input stream
     * @param timeout Maximum time to wait for input, in milliseconds
     * @return True if Pattern was found, False on timeout
     * @throws Exception On invalid args, I/O errors
     */
   public boolean waitForPattern(InputStream is, Pattern pattern, long timeout) throws Exception {
   	// Lines read while waiting go into a throwaway list, so only the found-or-timeout result
   	// reaches the caller.
   	return readOutputLines(is, pattern, timeout, new ArrayList());
   }
	
	/**
     * Reads from passed input stream until passed stop Pattern is matched or passed timeout
     * is reached; separately tests for success and error Patterns with respect to command
     * execution messages read from stream
     * @param is Input stream linked to telnet process output
     * @param readyPattern stop Pattern: teminates loop when matched, if not NULL
     * @param successPattern success Pattern: determines execution outcome to SUCCESS when matched
     * @param errorPattern error Pattern: determines execution outcome to ERROR when matched
     * @param timeout Maximum time to wait for input, in milliseconds
     * @return The output lines read, without the initial Line containing the shell command
     * @throws TelnetAccessException When the loop is terminated by a timeout or a command execution error
     * @throws Exception On invalid args, I/O errors
     */
    public String processCmdOutput(InputStream is, Pattern readyPattern, Pattern successPattern, Pattern errorPattern, long timeout) throws Exception {
    	
    	// Output lines read from stream
   		List outputLines = new ArrayList();
   		
   		// Read from stream until ready-Pattern is found or timeout expires
   		boolean stopPatternFound = readOutputLines(is, readyPattern, timeout, outputLines);

   		// Index 0 is the echoed command and the last line is the prompt, so only lines 1 to size-2
   		// are kept. For [cmd, a, b, prompt] the result is "a\nb"; with fewer than three lines it
   		// is empty.
   		if (stopPatternFound) {
   			
   			// **** We DON'T have a timeout: continue processing outcomes coming from execution environment
   			StringBuffer resultBuf = new StringBuffer();
      		// first we save all data lines BUT the last line, where the command prompt is
      		for (int i = 1 ; i < outputLines.size()-1; i++) {
      			String currOutputLine = (String)outputLines.get(i);
      			resultBuf.append(currOutputLine);
      			if (i != outputLines.size() - 2) {
      				resultBuf.append('\n'); // don't add newline at end of last line
      			}
			}
      		// Errors are checked before success, so a line matching both patterns makes the call
      		// fail. The loop stops at index 1, so the echoed command is never tested but the
      		// prompt line is.
      		if (errorPattern != null) {
      			// explicit ERROR pattern given
	      		// we bottom-down search for ERROR pattern, if any
	      		for (int i = outputLines.size()-1 ; i > 0; i--) {
	      			String currOutputLine = (String)outputLines.get(i);
	      			if (errorPattern.matcher(currOutputLine).find()) {
	      				throw new TelnetAccessException("Error pattern found - command execution FAILED: " + currOutputLine);
	      			}
				}
      		}
      		if (successPattern != null) {
      			// explicit SUCCESS pattern given
	      		// we also bottom-down search for SUCCESS pattern
	      		boolean successPatternFound = false;
	      		// Same range as the error search: the command echo at index 0 cannot count as
	      		// success.
	      		for (int i = outputLines.size()-1 ; i > 0; i--) {
	      			String currOutputLine = (String)outputLines.get(i);
	      			if (successPattern.matcher(currOutputLine).find()) {
	      				successPatternFound = true;
	      				break;
	      			}
				}
	      		if (!successPatternFound) {
	      			throw new TelnetAccessException("Success pattern NOT found - command execution FAILED.");
	      		}
      		}
      		return resultBuf.toString();
   		} 
   		else
			throw new TelnetAccessException("Timeout for ready prompt expired: command execution outcome UNKNOWN");
   		
    }
    
    /**
     * Tests if specified string pattern is contained in passed input stream
     * @param is Input stream to be scanned
     * @param stopPattern Pattern to be searched for in input stream
     * @param timeout Maximum time to wait for input, in milliseconds
     * @param outputLines used to return lists of output lines read from stream
     * @return True if specified pattern was found, False on timeout
     * @throws Exception On invalid arguments, I/O errors
     */
    public boolean readOutputLines(InputStream is, Pattern stopPattern, long timeout, List outputLines) throws Exception {
    	
    	if (is == null)
    		throw new Exception("Passed InputStream object is NULL");
    	if (stopPattern == null) 
    		throw new Exception("Passed Pattern object is NULL");
    	if (outputLines == null) 
    		throw new Exception("Passed List object is NULL");
    	
    	boolean patternFound = false;
    	
    	// Create intermediate reader, just to use read(char[]) and ready()
    	char[] buffer = new char[80];
    	// ISO-8859-1 maps every byte to exactly one char, so no input byte is rejected or merged
    	// into a multibyte character.
    	Reader isr = new InputStreamReader(is, "ISO-8859-1");
    	
    	// Temporary output buffers
    	StringBuffer tmpOutput = new StringBuffer();
    	String lastLine = "";
    	// True when the previous chunk ended with a CR whose LF may arrive in the next chunk
    	boolean pendingCr = false;
    	
    	long starttime = System.currentTimeMillis();
    	// The timeout is checked only between reads or sleeps, so the real wait can exceed it by
    	// up to one 500 ms sleep.
    	while (!patternFound && ((System.currentTimeMillis() - starttime) < timeout)) {
    		// Reading only when ready() is true keeps read() from blocking past the timeout.
    		if (isr.ready()) {
    			int ret_read = isr.read(buffer);
    			if (ret_read < 0) break;
    			tmpOutput.append(buffer, 0, ret_read);
    			if (pendingCr && tmpOutput.length() > 0) {
    				if (tmpOutput.charAt(0) == '\n') {
    					tmpOutput.deleteCharAt(0);
    				}
    				pendingCr = false;
    			}
    			// The scan restarts at 0 because tmpOutput holds only the unterminated tail of
    			// earlier reads plus the new chunk.
    			int currIdx = 0;
    			int lastLineStart = 0; // need to update!
    			while (currIdx < tmpOutput.length()) {
    				if (tmpOutput.charAt(currIdx) == '\n') {
    					lastLine = tmpOutput.substring(lastLineStart, currIdx);
    					outputLines.add(lastLine);
    					currIdx += 1;
    					lastLineStart = currIdx;
    					// Text after the matching line stays in tmpOutput and is never added to
    					// outputLines.
    					if (stopPattern.matcher(lastLine).find()) {
    						patternFound = true;
    						break;
    					}
    				} else if (tmpOutput.charAt(currIdx) == '\r') {
    					lastLine = tmpOutput.substring(lastLineStart, currIdx);
    					outputLines.add(lastLine);
    					currIdx += 1;
    					pendingCr = (currIdx == tmpOutput.length());
    					if (currIdx != tmpOutput.length()) {
    						if (tmpOutput.charAt(currIdx) == '\n') {
    							currIdx += 1;
    						}
    					}
    					lastLineStart = currIdx;
    					if (stopPattern.matcher(lastLine).find()) {
    						patternFound = true;
    						break;
    					}
    				} else {
    					currIdx += 1;
    				}
    			}
    			// Completed lines are dropped, leaving only the partial last line for the next
    			// read.
    			tmpOutput.delete(0, lastLineStart);
    			// The partial line is tested too, because a prompt usually has no trailing
    			// newline. It is added only when it matches.
    			if (!patternFound) {
    				String lastLineCandidate = tmpOutput.toString();
    				if (stopPattern.matcher(lastLineCandidate).find()) {
    					outputLines.add(lastLineCandidate);
    					patternFound = true;
    				}
    			}
    		}
    		else 
    			// Be a bit patient and sleep...
    			Thread.sleep(500);
    	}
    	
    	if (patternFound) 
    		logger.debug("Stop processing Telnet output ('" + stopPattern.pattern() + "' stop-pattern found)");
    	else
			logger.debug("Stop processing Telnet output (" + timeout + " ms timeout expired)");
    	// On timeout the unterminated tail is still reported as a final line.
    	if (!patternFound && tmpOutput.length() > 0) {
    		outputLines.add(tmpOutput.toString()); // last data on Telnet Stream without newline
    	}
    	
    	// Log output...
    	logger.debug("--------------- Telnet server FULL output:");
		Iterator iter = outputLines.iterator();
    	while (iter.hasNext()) {
    		logger.debug("OUTPUT> " + (String)iter.next());
    	}
    	
    	return patternFound;
    }
}
