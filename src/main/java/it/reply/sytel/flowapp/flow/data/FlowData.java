package it.reply.sytel.flowapp.flow.data;

import it.reply.sytel.flowapp.data.Data;
import it.reply.sytel.exist.data.TID;

import java.io.Serializable;

/**
 * Class to represent the "data" that can be transferred between ServiceProviders
 * inside a Flow.
 *  
 * A FlowData object includes the actual Data transferred between ServiceProviders
 * and some meta-data that allow to identify the processing involved with it, and the
 * latest ServiceProvider that provided the Data currently held by it.
 *  
 *  Meta-data include:
 *  <ul> 
 *   <li><code><b>flow</b></code> - name of the Flow involved in the processing
 *   <li><code><b>service</b></code> - name of the ServiceProvider that previously operated on the Data and generated this FlowData object
 *   <li><code><b>tid</b></code> - the TID object uniquely identifing the processing.
 *  </ul>
 *   
 * 
 * @see it.reply.sytel.flowapp.data.Data
 * @see it.reply.sytel.exist.data.TID
 */
public class FlowData implements Serializable {
    
    /**
     * Keep unchanged so serialized instances stay readable; changing field types breaks that
     * compatibility.
     */
    private static final long serialVersionUID = 4250476453844215688L;
    
    private static final String DEFAULT_FLOW = "";
    private static final String DEFAULT_SERVICE = "";
    
    private String flow;
    private String service;
    private Data data;
    private TID tid;
    
    /**
     * Very detailed constructor. Checks all fields, and throws IllegalArgumentException if any of
     * them is null. 
     * 
     * @param flow
     *   the name of the Flow involved in the processing
     * @param service
     *   the name of the ServiceProvider that previously operated on the Data and generated this FlowData object
     * @param data
     *   the Data to be carried along the Flow. If it is a reference constructed from the outside,
     *   beware to properly handle it, because it will still hold the same exact reference. 
     * @param tid
     *   the TID object uniquely identifing the processing
     * @throws IllegalArgumentException
     *   if any of the parameters is null.
     */
    public FlowData(String flow, String service, Data data, TID tid) throws IllegalArgumentException {
    	// Every field is checked before any is assigned, so a failed construction never leaves a
    	// partly built object.
    	checkNull("flow",flow);
    	checkNull("service",service);
    	checkNull("data",data);
    	checkNull("TID",tid);
        
        this.flow = flow;
        this.service = service;
        this.data = data;
        this.tid = tid;
    }

    /**
     * Detailed constructor. Auto-generate a TID.
     * 
     * @param flow
     *   the name of the Flow involved in the processing
     * @param service
     *   the name of the ServiceProvider that previously operated on the Data and generated this FlowData object
     * @param data
     *   the Data to be carried along the Flow. If it is a reference constructed from the outside,
     *   beware to properly handle it, because it will still hold the same exact reference. 
     */
    public FlowData(String flow, String service, Data data) throws IllegalArgumentException {
        // Each call gets a fresh TID, so two FlowData built this way never share one.
        this(flow, service, data, new TID());
    }
    
    /**
     * Empty-data constructor. Auto-generate a TID.
     * 
     * @param flow
     *   the name of the Flow involved in the processing
     * @param service
     *   the name of the ServiceProvider that previously operated on the Data and generated this FlowData object
     */
    public FlowData(String flow, String service) throws IllegalArgumentException {
    	// Data is a new empty instance, not shared with any other FlowData.
    	this(flow, service, new Data(), new TID());
    }
    
    /**
     * Empty-data constructor. Auto-generate a TID. Use empty Service name.
     * @param flow
     *   the name of the Flow involved in the processing
     */
    public FlowData(String flow) throws IllegalArgumentException {
    	this(flow, DEFAULT_SERVICE, new Data(), new TID());
    }
    
    /**
     * Empty constructor. Auto-generate a TID. Create empty Data field. Set Flow and Service to the empty String.
     */
    public FlowData() {
    	// Skips checkNull because the defaults and the new objects can never be null.
    	this.flow = DEFAULT_FLOW;
    	this.service = DEFAULT_SERVICE;
        this.data = new Data();
        this.tid = new TID();
    }
    
    /**
     * Copy Constructor. Copies the Data and keeps the same TID.
     * 
     * @param fd
     *   the FlowData to be copied
     */
    public FlowData(FlowData fd) {
    	// fd must not be null. Data is rebuilt from the source's Data, but the TID object is
    	// shared, so both copies identify the same processing.
    	this.flow = fd.flow;
    	this.service = fd.service;
    	this.data = new Data(fd.data);
    	this.tid = fd.tid;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String  toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("FlowData {");
    	buf.append("service=").append(service);
    	buf.append(", flow=").append(flow);
    	buf.append(", tid=").append(tid);
    	// Data is appended through its own toString with no label.
    	buf.append(", ").append(data);
    	buf.append("}");
    	return buf.toString();
    }

    /**
     * @return the flow
     */
    public String getFlow() {
        return flow;
    }

    /**
     * @param name the flow to set
     * @throws IllegalArgumentException
     *   if name is null.
     */
    public void setFlow(String name) throws IllegalArgumentException {
    	// Setters enforce the same non-null rule as the full constructor, so the fields are never
    	// null after construction.
    	checkNull("flow",name);
        this.flow = name;
    }

    /**
     * @return the service
     */
    public String getService() {
        return service;
    }

    /**
     * @param name the service to set
     * @throws IllegalArgumentException
     *   if name is null.
     */
    public void setService(String name) throws IllegalArgumentException {
    	checkNull("service",name);
        this.service = name;
    }

    /**
     * @return the data
     */
    public Data getData() {
        return data;
    }

    /**
     * @param cd the data to set
     * @throws IllegalArgumentException
     *   if cd is null.
     */
    public void setData(Data cd) throws IllegalArgumentException {
    	checkNull("data",cd);
        // Stores the given reference. A FlowDataAccess created earlier still holds a DataAccess
        // built on the previous Data.
        this.data = cd;
    }

    /**
     * @return the tid
     */
    public TID getTID() {
        return tid;
    }

    /**
     * @param t the tid to set
     * @throws IllegalArgumentException
     *   if t is null.
     */
    public void setTID(TID t) throws IllegalArgumentException {
    	checkNull("TID",t);
        this.tid = t;
    }
    
    /**
     * Protected, so subclasses can change the check. All constructors and setters go through it.
     */
    protected void checkNull(String param, Object value) throws IllegalArgumentException {
		if (value == null) throw new IllegalArgumentException("FlowData field '"+param+"' cannot be null");
    }
}
