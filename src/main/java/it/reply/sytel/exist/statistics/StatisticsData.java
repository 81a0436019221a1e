package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.TID;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * StatisticsData - bean object for the statistics of one call: who was called, when, how it
 * ended and the extended fields (column name -> value, in the configured order).
 */
public class StatisticsData implements Serializable {

    private static final long serialVersionUID = 3349071602655237218L;

    /** Service status when there is none: the writers store no STATE and no ERROR_CODE. */
    public static final int   NO_STATUS        = -1;

    TID                       tid              = null;
    String                    systemName       = null;
    String                    serviceName      = null;
    String                    packageName      = null;
    String                    processName      = null;
    long                      startTime        = 0;
    long                      stopTime         = 0;
    int                       serviceStatus    = NO_STATUS;
    int                       errorCode        = 0;
    LinkedHashMap             extendedFieldsMap = null;


    /**
     * StatisticsData
     * 
     * @param data the message of the call (TID, system, service)
     * @param packageName where the call ran
     * @param processName what ran
     * @param startTime start of the call (ms)
     * @param stopTime end of the call (ms); the process time is stopTime - startTime
     * @param serviceStatus how the call ended, NO_STATUS if unknown
     * @param errorCode the error code of a failed call
     * @param extendedFieldsMap column name -> value
     */
    public StatisticsData(EBData data, String packageName, String processName, long startTime, long stopTime,
                    int serviceStatus, int errorCode, LinkedHashMap extendedFieldsMap) {
        this.tid = data.getTID();
        this.systemName = data.getSystem();
        this.serviceName = data.getService();
        this.packageName = packageName;
        this.processName = processName;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.serviceStatus = serviceStatus;
        this.errorCode = errorCode;
        this.extendedFieldsMap = extendedFieldsMap;
    }


    /**
     * Returns the string representation of the receiver
     */
    public String toString() {
        return "[StatisticsData tid=" + tid + ", system=" + systemName + ", service=" + serviceName + ", process="
                        + processName + ", start=" + startTime + ", stop=" + stopTime + ", status=" + serviceStatus
                        + ", errorCode=" + errorCode + ", extended=" + extendedFieldsMap + "]";
    }


    public TID getTID() {
        return tid;
    }


    public String getSystemName() {
        return systemName;
    }


    public String getServiceName() {
        return serviceName;
    }


    public String getPackageName() {
        return packageName;
    }


    public String getProcessName() {
        return processName;
    }


    public long getStartTime() {
        return startTime;
    }


    public long getStopTime() {
        return stopTime;
    }


    public long getProcessTime() {
        return stopTime - startTime;
    }


    public int getServiceStatus() {
        return serviceStatus;
    }


    public int getErrorCode() {
        return errorCode;
    }


    public LinkedHashMap getExtendedFieldsMap() {
        return extendedFieldsMap;
    }
}
