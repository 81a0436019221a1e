package it.reply.sytel.exist.util.shell;

import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Drains a process stream on its own thread and keeps what it read; join the thread before
 * reading the output.
 */
public class StreamPumper extends Thread {

   // Class Logger
   private static final Logger logger = EAILogger.getLogger(StreamPumper.class);

   private final InputStream is;
   private final ByteArrayOutputStream output = new ByteArrayOutputStream();

   public StreamPumper(InputStream is) {
       this.is = is;
       setDaemon(true);
   }

   public void run() {
       byte[] buf = new byte[4096];
       try {
           for (int n; (n = is.read(buf)) != -1;) {
               synchronized (output) {
                   output.write(buf, 0, n);
               }
           }
       } catch (IOException exc) {
           logger.warn("Error reading process stream: " + exc);
       } finally {
           try { is.close(); } catch (IOException exc) { }
       }
   }

   /**
    * Returns the text read so far, never null.
    */
   public String getOutput() {
       synchronized (output) {
           return output.toString();
       }
   }
}
