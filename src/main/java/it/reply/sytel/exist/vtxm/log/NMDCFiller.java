package it.reply.sytel.exist.vtxm.log;

/**
 * NMDCFiller fills the NMDC with information related to the current operation.
 * 
 *
 */

public interface NMDCFiller {
  
  /**
   * RollbackLogger calls this inside an NMDC context that it pushed and later pops.
   */
  public void fillNMDC();

}
