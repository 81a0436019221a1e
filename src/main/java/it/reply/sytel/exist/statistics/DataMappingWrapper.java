package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.data.EBData;

abstract class DataMappingWrapper {

    /**
     * abstract method to resolve data out of an EBData object
     * 
     * @param data
     *            EBData
     * @return String
     */
    abstract String resolveData(EBData data);

}
