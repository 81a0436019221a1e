package it.reply.sytel.exist.virtual.j2ee.jmx;

import it.reply.sytel.exist.util.Stats;
import it.reply.sytel.exist.util.Timings;
import it.reply.sytel.exist.virtual.j2ee.JMSConnectionKey;
import it.reply.sytel.exist.virtual.j2ee.JMSConnectionManager;
import it.reply.sytel.exist.virtual.j2ee.JMSData;

/**
 * Collects request, release and usage-time statistics for one JMS connection key. The manager
 * registers it with JMX and reads it there.
 */
public class JMSConnectionInfo {

    private JMSConnectionKey connectionKey;
    private long id;
    private long requests = 0;
    private long returned = 0;
    /**
     * The constructor arguments for throughput and usage timing are passed as given; sampling
     * behaviour is decided inside Stats and Timings.
     */
    private Stats throughput = new Stats(1000f, 1000L, 30);
    private Timings usageTiming = new Timings(20);

    /**
     * Create a new JMSConnectionInfo.
     *
     * @param connectionKey  the jms connection key
     * @param id an identifier for this connection info
     */
    public JMSConnectionInfo(JMSConnectionKey connectionKey, long id) {
        this.connectionKey = connectionKey;
        this.id = id;
    }

    /**
     * Get the associated connection factory.
     *
     * @return the associated connection factory
     */
    public String getConnectionFactory() {
        return connectionKey.getConnectionFactory();
    }

    /**
     * Get the requests count.
     *
     * @return the requests count
     */
    public long getRequests() {
        return requests;
    }

    /**
     * Get the connections returned count.
     *
     * @return the connections returned count
     */
    public long getReturned() {
        return returned;
    }

    /**
     * Get the current throughput.
     *
     * @return the current throughput
     */
    public float getThroughput() {
        return throughput.getThroughput();
    }

    /**
     * Get the history throughput.
     *
     * @return the history throughput
     */
    public float getHistoryThroughput() {
        return throughput.getHistoryThroughput();
    }

    /**
     * Get the maximum throughput.
     *
     * @return the maximum throughput
     */
    public float getMaxThroughput() {
        return throughput.getMaxThroughput();
    }

    /**
     * Get the timing for last usage of a connection.
     *
     * @return the timing for last usage of a connection
     */
    public long getUsageTime() {
        return usageTiming.getLastTiming();
    }

    /**
     * Get the average usage time.
     *
     * @return the average usage time
     */
    public double getAverageUsageTime() {
        return usageTiming.getHistoryAverage();
    }

    /**
     * Get the maximum usage time.
     *
     * @return the maximum usage time
     */
    public double getMaxUsageTime() {
        return usageTiming.getMax();
    }

    /**
     * Get this JMSConnectionInfo's id.
     *
     * @return this JMSConnectionInfo's id
     */
    public long getId() {
        return id;
    }

    /**
     * Get the available connections.
     *
     * @return the available connections
     */
    public int getAvailable() {
        // Queried live from the connection manager on every read rather than cached, so it
        // reflects the pool's current state.
        return JMSConnectionManager.instance().getAvailableConnections(connectionKey);
    }

    /**
     * Update internal data to represent a connection was requested.
     *
     * @exception Exception if anything goes wrong
     */
    public void connectionRequested() throws Exception {
        // Plain and XA requests share one counter and one throughput sample, so the figures cover
        // both kinds.
        request();
    }

    /**
     * Update internal data to represent a xa connection was requested.
     *
     * @exception Exception if anything goes wrong
     */
    public void xaConnectionRequested() throws Exception {
        request();
    }

    /**
     * Update data to represent that a connection was closed.
     *
     * @param  jmsData  the connection to release
     *
     * @exception Exception if anything goes wrong
     */
    public void connectionReleased(JMSData jmsData) throws Exception {
        // Plain and XA releases update the same counters, so "returned" can be compared directly
        // with "requests".
        release(jmsData);
    }

    /**
     * Update data to represent that a xa connection was closed.
     *
     * @param  jmsData  the connection to release
     *
     * @exception Exception if anything goes wrong
     */
    public void xaConnectionReleased(JMSData jmsData) throws Exception {
        release(jmsData);
    }

    /**
     * Common method for both plain and xa requests.
     *
     */
    private synchronized void request() {
        // Each request also feeds the throughput sampler, so the request count and throughput
        // always move together.
        requests++;
        throughput.hint();
    }

    /**
     * Common method for both plain and xa releases.
     *
     * @param  jmsData  the connection to release
     */
    private synchronized void release(JMSData jmsData) {
        returned++;
        // Wall-clock milliseconds from the data's timestamp to now. For example, a timestamp of
        // 1000 and a current time of 1250 records 250.
        long elapsed = System.currentTimeMillis() - jmsData.getTimestamp();
        usageTiming.setElapsed(elapsed);
    }
    
}
