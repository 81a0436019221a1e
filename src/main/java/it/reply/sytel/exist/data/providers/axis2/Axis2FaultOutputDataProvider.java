/*
 * Holds the AxisFault that fault field setters write into; the constructor keeps the given
 * instance, so callers see the changes.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.data.providers.OutputDataProvider;

import org.apache.axis2.AxisFault;

public class Axis2FaultOutputDataProvider extends OutputDataProvider {

	private AxisFault axisFault;	
	public AxisFault getAxisFault() {
		return axisFault;
	}

	public Axis2FaultOutputDataProvider( AxisFault axisFault ) {
		super();
		this.axisFault = axisFault;
	}

}
