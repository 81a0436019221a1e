package it.reply.sytel.exist.internal;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.util.thread.ThreadMap;

import java.util.LinkedList;

/**
 * The context a component works in: sub system, operation, and the service and system of the
 * message at hand. push() makes it the current thread's context (getInstance), pop() puts back the
 * one that was current before.
 */
public class InvocationContext
{
	private static final Object KEY = InvocationContext.class;

	protected String subSystem = "";
	private String operation = "";
	private String subOperation = "";
	private String service = "";
	private String system = "";

	public InvocationContext()
	{
	}

	/**
	 * @return the context the current thread pushed last, or null
	 */
	public static InvocationContext getInstance()
	{
		LinkedList stack = (LinkedList)ThreadMap.get(KEY);
		return stack == null || stack.isEmpty() ? null : (InvocationContext)stack.getFirst();
	}

	public void push()
	{
		LinkedList stack = (LinkedList)ThreadMap.get(KEY);
		if (stack == null)
		{
			stack = new LinkedList();
			ThreadMap.put(KEY, stack);
		}
		stack.addFirst(this);
	}

	public void pop()
	{
		LinkedList stack = (LinkedList)ThreadMap.get(KEY);
		if (stack != null && !stack.isEmpty())
			stack.removeFirst();
	}

	public void setSubSystem(String subSystem)
	{
		this.subSystem = subSystem;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	/**
	 * The operation about to run on the given message.
	 */
	public void setContext(String operationName, EBData data)
	{
		this.operation = operationName;
		this.service = data.getService();
		this.system = data.getSystem();
	}

	public String getService()
	{
		return service;
	}

	public String getSystem()
	{
		return system;
	}

	public String getOperation()
	{
		return operation;
	}

	public String getSubSystem()
	{
		return subSystem;
	}

	public String getSubOperation()
	{
		return subOperation;
	}

	public String toString()
	{
		return "InvocationContext: subSystem = '" + subSystem + "' - operation = '" + operation
			+ "' - subOperation = '" + subOperation + "' - service = '" + service + "' - system = '" + system + "'";
	}
}
