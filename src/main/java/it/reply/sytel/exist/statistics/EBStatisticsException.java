package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.data.EBException;

public class EBStatisticsException extends EBException {

    private static final long serialVersionUID = -6942291323593263283L;

    /**
     * Exception
     * 
     * @param idMessage
     */
    public EBStatisticsException(String idMessage) {
        super(idMessage);
    }


    /**
     * Exception
     * 
     * @param idMessage
     * @param params
     */
    public EBStatisticsException(String idMessage, String[][] params) {
        super(idMessage, params);

    }


    /**
     * Exception
     * 
     * @param idMessage
     * @param cause
     */
    public EBStatisticsException(String idMessage, Throwable cause) {
        super(idMessage);
        initCause(cause);
    }


    /**
     * Exception
     * 
     * @param idMessage
     * @param params
     * @param cause
     */
    public EBStatisticsException(String idMessage, String[][] params, Throwable cause) {
        super(idMessage, params);
        initCause(cause);
    }


}
