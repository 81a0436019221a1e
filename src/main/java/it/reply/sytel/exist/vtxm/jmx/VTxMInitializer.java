package it.reply.sytel.exist.vtxm.jmx;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.jmx.MBeanServerInitializer;
import it.reply.sytel.exist.vtxm.VTxM;

import javax.management.MBeanServer;

/**
 * VTxM server initializer, initializing the {@link VTxM VTxM} when a MBean server is initialized.
 * 
 *
 */

public class VTxMInitializer implements MBeanServerInitializer {

  /**
   * Does nothing.
   */
  public void init(Configuration conf) throws Exception {
    // nothing to do here
  }

  /**
   * Initializes the VTxM singleton.
   *
   * @see it.reply.sytel.exist.jmx.MBeanServerInitializer#initializeMBeanServer(javax.management.MBeanServer)
   */
  public void initializeMBeanServer(MBeanServer server) throws Exception {
    // Builds the singleton at MBean server start-up, so configuration errors surface here rather
    // than on the first transactional call.
    VTxM.instance();
  }

}
