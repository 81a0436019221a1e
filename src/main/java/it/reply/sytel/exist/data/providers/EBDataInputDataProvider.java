/*
 * Wraps one EBData so that field getters can read it as an InputDataProvider.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.data.EBData;

public class EBDataInputDataProvider extends InputDataProvider {
	
	private EBData ebData;

	public EBData getEBData() {
		return ebData;
	}
	
	public EBDataInputDataProvider(EBData data) {
		this.ebData = data;
	}

}
