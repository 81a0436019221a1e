/*
 * Wraps an AxisFault so that fault field getters can read its detail, envelope and message through
 * the generic InputDataProvider type.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.data.providers.InputDataProvider;

import org.apache.axis2.AxisFault;

public class Axis2FaultInputDataProvider extends InputDataProvider {

	private AxisFault axisFault;
	

	public AxisFault getAxisFault() {
		return axisFault;
	}

	public Axis2FaultInputDataProvider( AxisFault axisFault ) {
		this.axisFault = axisFault;
	} // end constructor

} // end Axis2FaultInputDataProvider
