package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.log.EAILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Maps fields from input objects to output objects. The configuration given to the constructor
 * holds, in this layout:
 * <pre>
 *  &lt;input id="inputEBData"&gt;
 *    &lt;getter field-id="service" class="it.reply.sytel.exist.data.providers.EBDataFieldGetter" api="GET_SERVICE"/&gt;
 *  &lt;/input&gt;
 *  &lt;operator class="it.reply.sytel.exist.data.providers.ChangeValueODPOperator" source-field-id="service"
 *            target-field-id="service" original-value="A" target-value="B"/&gt;
 *  &lt;output id="outputEBData"&gt;
 *    &lt;setter field-id="service" class="it.reply.sytel.exist.data.providers.EBDataFieldSetter" api="SET_SERVICE"/&gt;
 *  &lt;/output&gt;
 * </pre>
 * Getters, operators and setters are built by config.Factory from their @class and initialised
 * with their own element. evaluate() runs the getters of every bound input, then all operators in
 * order, then the setters of every bound output, in order. Inputs and outputs are bound by id with
 * setInputODP/setOutputODP; ids without a binding are skipped, and reset() drops the bindings.
 */
public class ObjectDataProvider
{
	private static Logger logger = EAILogger.getLogger(ObjectDataProvider.class);

	/** input id -> (field id -> FieldGetter) */
	private Map getters = new HashMap();
	private List operators = new ArrayList();
	/** output id -> List of FieldSetterPair */
	private Map setters = new HashMap();

	private Map inputs = new HashMap();
	private Map outputs = new HashMap();

	public ObjectDataProvider(Configuration config) throws ObjectDataProviderException
	{
		Factory factory = new Factory(logger);
		try
		{
			Configuration[] inputConfs = config.getSubConfigurations("input");
			for (int i = 0; i < inputConfs.length; i++)
			{
				HashMap fieldGetters = new HashMap();
				Configuration[] getterConfs = inputConfs[i].getSubConfigurations("getter");
				for (int j = 0; j < getterConfs.length; j++)
					fieldGetters.put(getterConfs[j].get("@field-id"), factory.createObject(getterConfs[j]));
				getters.put(inputConfs[i].get("@id"), fieldGetters);
			}
			Configuration[] operatorConfs = config.getSubConfigurations("operator");
			for (int i = 0; i < operatorConfs.length; i++)
				operators.add(factory.createObject(operatorConfs[i]));
			Configuration[] outputConfs = config.getSubConfigurations("output");
			for (int i = 0; i < outputConfs.length; i++)
			{
				List pairs = new ArrayList();
				Configuration[] setterConfs = outputConfs[i].getSubConfigurations("setter");
				for (int j = 0; j < setterConfs.length; j++)
					pairs.add(new FieldSetterPair(setterConfs[j].get("@field-id"), (FieldSetter)factory.createObject(setterConfs[j])));
				setters.put(outputConfs[i].get("@id"), pairs);
			}
		}
		catch (Exception exc)
		{
			throw new ObjectDataProviderException("Can't build the ObjectDataProvider", exc);
		}
	}

	public void setInputODP(String id, InputDataProvider input)
	{
		inputs.put(id, input);
	}

	public void setOutputODP(String id, OutputDataProvider output)
	{
		outputs.put(id, output);
	}

	/**
	 * Runs the mapping over the bound inputs and outputs. A setter whose field is absent from the
	 * map is skipped.
	 */
	public void evaluate() throws ObjectDataProviderException
	{
		HashMap fieldMap = new HashMap();
		for (Iterator iter = inputs.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			HashMap fieldGetters = (HashMap)getters.get(entry.getKey());
			if (fieldGetters != null)
				((InputDataProvider)entry.getValue()).provideYourFields(fieldGetters, fieldMap);
		}
		for (Iterator iter = operators.iterator(); iter.hasNext();)
			((ODPOperator)iter.next()).evaluate(fieldMap);
		for (Iterator iter = outputs.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			List pairs = (List)setters.get(entry.getKey());
			for (int i = 0; pairs != null && i < pairs.size(); i++)
			{
				FieldSetterPair pair = (FieldSetterPair)pairs.get(i);
				ODPField field = (ODPField)fieldMap.get(pair.first());
				if (field != null)
					pair.second().setField((OutputDataProvider)entry.getValue(), field);
				else if (logger.isDebugEnabled())
					logger.debug("ObjectDataProvider::evaluate: no field '" + pair.first() + "' for output '" + entry.getKey() + "'");
			}
		}
	}

	/**
	 * Drops the bound inputs and outputs.
	 */
	public void reset()
	{
		inputs.clear();
		outputs.clear();
	}
}
