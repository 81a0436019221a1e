/*
 * Holds hourly counters and averages for one system and service as a Serializable value. Most
 * setters overwrite their field, but total and the two overall averages accumulate.
 * setGlobalStatistics folds a batch of numCall calls into the running weighted averages and then
 * adds numCall to total. That order matters, because the average setters weight the old average by
 * total as it stood before the batch.
 */
package it.reply.sytel.exist.statistics;

import java.io.Serializable;

/**
 * StatisticsDataHour - bean object for statistics Data
 * 
 */
public class StatisticsDataHour implements Serializable {

    private static final long serialVersionUID = -5599638783724747241L;

    String                    system           = null;
    String                    service          = null;
    long                      startTime        = 0;

    int                       totalSuccess     = 0;
    int                       totalFailed      = 0;
    /**
     * Running call count. It grows only through setTotal.
     */
    int                       total            = 0;
    int                       serviceAverageFailed = 0;
    int                       serviceAverageSuccess = 0;
    int                       existbusAverageFailed = 0;
    int                       existbusAverageSuccess = 0;
    /**
     * Running averages weighted by call count. They are kept as ints, so each update truncates.
     */
    int                       serviceAverage   = 0;
    int                       existbusAverage  = 0;




    /**
     * StatisticsDataHour
     */
    public StatisticsDataHour() {
    }


    /**
     * Returns the string representation of the receiver
     * 
     */
    public String toString() {
        // Leaves out total and the existbus failed and success averages.
        StringBuffer buf = new StringBuffer("[StatisticsData]\n");
        buf.append("\tsystem = ").append(this.system).append("\n");
        buf.append("\tservice = ").append(this.service).append("\n");
        buf.append("\tstartTime = ").append(this.startTime).append("\n");
        buf.append("\ttotalSuccess = ").append(this.totalSuccess).append("\n");
        buf.append("\ttotalFailed = ").append(this.totalFailed).append("\n");
        buf.append("\tserviceAverageFailed = ").append(this.serviceAverageFailed).append("\n");
        buf.append("\tserviceAverageSuccess = ").append(this.serviceAverageSuccess).append("\n");
        buf.append("\tserviceAverage = ").append(this.serviceAverage).append("\n");
        buf.append("\texistbusAverage = ").append(this.existbusAverage).append("\n");
        buf.append("[StatisticsData]\n");
        return buf.toString();
    }


    public void setSystem(String system) {
        this.system = system;
    }


    /**
     * @param service
     */
    public void setService(String service) {
        this.service = service;
    }


    /**
     * @param startTime
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    public void setTotalSuccess(int totalSuccess) {
        this.totalSuccess = totalSuccess;
    }


    public void setTotalFailed(int totalFailed) {
        this.totalFailed = totalFailed;
    }

    public void setGlobalStatistics(int serviceAvg, int existbusAvg, int numCall) {

        // For example, with serviceAverage 100 over a total of 3, a batch of 1 call averaging 200
        // gives (100*3+200*1)/4 = 125. total then becomes 4.
        setServiceAverage(serviceAvg, numCall);
        setExistbusAverage(existbusAvg, numCall);
        setTotal(numCall);
    }


    public void setTotal(int numCall) {
        // Adds rather than assigns, so calling it twice counts the calls twice.
        this.total =  this.total + numCall;
    }


    public void setServiceAverageFailed(int serviceAverageFailed) {
        this.serviceAverageFailed = serviceAverageFailed;
    }


    public void setServiceAverageSuccess(int serviceAverageSuccess) {
        this.serviceAverageSuccess = serviceAverageSuccess;
    }


    public void setExistbusAverageFailed(int existbusAverageFailed) {
        this.existbusAverageFailed = existbusAverageFailed;
    }


    public void setExistbusAverageSuccess(int existbusAverageSuccess) {
        this.existbusAverageSuccess = existbusAverageSuccess;
    }

    public void setServiceAverage(int serviceAvg, int numCall) {
        // Integer division truncates. For example, an average of 10 over 2 calls plus an average
        // of 15 over 1 call gives 35/3 = 11. When total and numCall are both 0, the division
        // throws ArithmeticException.
        this.serviceAverage = (this.serviceAverage * this.total + serviceAvg * numCall) / (this.total + numCall);
    }


    public void setExistbusAverage(int existbusAvg, int numCall) {
        // Uses the same weighting as setServiceAverage, applied to the existbus figures.
        this.existbusAverage = (this.existbusAverage * this.total + existbusAvg * numCall) / (this.total + numCall);
    }

    public String getSystem() {
        return system;
    }


    /**
     * @return service
     */
    public String getService() {
        return service;
    }


    /**
     * @return startTime
     */
    public long getStartTime() {
        return startTime;
    }


    public int getTotalSuccess() {
        return totalSuccess;
    }


    public int getTotalFailed() {
        return totalFailed;
    }


    public int getTotal() {
        return total;
    }


    public int getServiceAverageFailed() {
        return serviceAverageFailed;
    }


    public int getServiceAverageSuccess() {
        return serviceAverageSuccess;
    }


    public int getServiceAverage() {
        return serviceAverage;
    }


    public int getExistbusAverageFailed() {
        return existbusAverageFailed;
    }


    public int getExistbusAverageSuccess() {
        return existbusAverageSuccess;
    }


    public int getExistbusAverage() {
        return existbusAverage;
    }


}
