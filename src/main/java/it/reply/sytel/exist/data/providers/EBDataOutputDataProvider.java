/*
 * Wraps one EBData as the OutputDataProvider target that EBDataFieldSetter writes into.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.data.EBData;

public class EBDataOutputDataProvider extends OutputDataProvider {
	
	private EBData ebData;

	public EBData getEBData() {
		return ebData;
	}
	
	public EBDataOutputDataProvider(EBData data) {
		ebData = data;
	}

}
