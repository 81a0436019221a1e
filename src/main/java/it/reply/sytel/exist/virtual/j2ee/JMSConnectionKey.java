package it.reply.sytel.exist.virtual.j2ee;

/**
 * Identifies the connections of one JMS connection factory, by its JNDI name. Two keys are equal
 * when their connection factory names are.
 */
public class JMSConnectionKey {

    private String connectionFactory;

    /**
     * @param connectionFactory the JNDI name of the connection factory
     */
    public JMSConnectionKey(String connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /** @return the JNDI name of the connection factory */
    public String getConnectionFactory() {
        return connectionFactory;
    }

    public boolean equals(Object obj) {
        return obj instanceof JMSConnectionKey
            && connectionFactory.equals(((JMSConnectionKey) obj).connectionFactory);
    }

    public int hashCode() {
        return connectionFactory.hashCode();
    }

    public String toString() {
        return connectionFactory;
    }
}
