package it.reply.sytel.exist.log.times;

import it.reply.sytel.exist.util.thread.ThreadMap;

import java.util.Hashtable;

/**
 * Every method here works on the TimesTree kept in ThreadMap under CONTEXT_KEY. The tree is
 * created on first use.
 */
public final class ExecutionTimeRecorder
{
	public static final String CONTEXT_KEY = ExecutionTimeRecorder.class.getName();
	/**
	 * This matches the address at which TimesTree.goUp(String) stops climbing.
	 */
	public static final String rootAddress = "";
	
    private ExecutionTimeRecorder()
    {
    }

	/**
	 * checkIn() called on internal opeartion start.
	 * Uses the OpCategoryIds.INTERNAL ("InternalTime") as default category
	 * @param  String operationId
	 * @return String addressNode, i.e. the recorder address returned at the creation
	 */
	public static String checkIn(String operationId)
	{
		TimesTree exeutionTree =getExecutionTree();
		// Keep the returned address. Passing it to checkOut(address) climbs past this node even if
		// nested checkOut() calls were skipped.
		return exeutionTree.addNode(operationId, OpCategoryIds.INTERNAL);
	}

	/**
	 * checkIn() called on operation start with category parameter
	 * @param  String operationId
	 * @param  String category
	 * @return String addressNode, i.e. the recorder address returned at the creation
	 */
	public static String checkIn(String operationId, String category)
	{
		TimesTree exeutionTree =getExecutionTree();
		return exeutionTree.addNode(operationId, category);
	}
	
	/**
	 * checkout() called on operation end
	 * @param  addressNode String returned by the checkIn()
	 */
	public static void checkOut(String address)
	{
		TimesTree exeutionTree =getExecutionTree();
		// Nothing happens if address is not the current node's address or a prefix of it.
		exeutionTree.goUp(address);
	}

	/**
	 * checkout() called on operation end, goes up one level
	 */
	public static void checkOut()
	{
		TimesTree exeutionTree =getExecutionTree();
		exeutionTree.goUp();
	}

	/**
	 * The run time call tree is printed without Total Time fields
	 *
	 * @return String of the call tree
	 */
	public static String getToStringWithoutTotalTime()
	{
		TimesTree exeutionTree =getExecutionTree();
		// The plain toString variants free the reported nodes, so a second call reports only what
		// was added since. The WithoutFree variants report the same nodes again.
		return " - " + exeutionTree.toStringWithoutTotalTime();
	}

    /**
	 * The run time call tree is printed without Total Time fields, and without
	 * resetting tree nodes 
	 *
     * @return String of the call tree
	 */
	public static String getToStringWithoutTotalTimeWithoutFree()
	{
		TimesTree exeutionTree =getExecutionTree();
		return " - " + exeutionTree.toStringWithoutTotalTimeWithoutFree();
	}

	/**
	 * The run time call tree is printed 
	 *
     * @return String of the call tree
	 */
    public static String getToString()
	{
		TimesTree exeutionTree =getExecutionTree();
		return " - " + exeutionTree.toString();
	}

	/**
	 * The total time taken from the categories present in the tree are printed 
	 *
     * @return String of total times
	 */
	public static String getToStringOnlyTotalTime()
	{
		TimesTree exeutionTree =getExecutionTree();
		return exeutionTree.toStringOnlyTotalTime();
	}
    
    /**
	 * The total time taken from the categories present in the tree are printed
	 * This method doesn't reset the tree nodes
	 *
     * @return String of total times
	 */
	public static String getToStringOnlyTotalTimeWithoutFree()
	{
		TimesTree exeutionTree =getExecutionTree();
		return exeutionTree.toStringOnlyTotalTimeWithoutFree();
	}

	/**
	 * Returns the current operation time from the context tree
	 *
     * @return long the current operation time
	 */
	public static long getCurrentTime()
	{
		TimesTree exeutionTree =getExecutionTree();
		return exeutionTree.getCurrentTime();
	}
    
    public static void setPrinted() {
        TimesTree exeutionTree =getExecutionTree();
        exeutionTree.setPrinted();
    }
	
	/**
	 * Returns the time taken by the categories present in the tree.
	 * If the totals have not been computed yet, it computes them first.
	 *
     * @return Hashtable with the total time for each category
	 */
	public static Hashtable getOperationsTime()
	{
		TimesTree exeutionTree =getExecutionTree();
		try
		{
			// Before any totals report, the tree computes the totals without freeing the nodes.
			return exeutionTree.getOperationsTimeHashtable();
		}
		catch(NullPointerException exc)
		{
			return createOperationsTime();
		}
	}
	
	/**
	 * Computes the total time taken by the categories present in the tree,
	 * without resetting the tree nodes.
	 *
     * @return Hashtable with the total time for each category
	 */
	public static Hashtable createOperationsTime()
	{
		TimesTree exeutionTree =getExecutionTree();
		// Called only to fill the tree's totals table; the returned string is discarded.
		exeutionTree.toStringOnlyTotalTimeWithoutFree();
		return exeutionTree.getOperationsTimeHashtable();

	}
	
    private static TimesTree getExecutionTree()
    {
    	TimesTree exeutionTree = 
    	(TimesTree)ThreadMap.get(CONTEXT_KEY); 
    	
    	if (exeutionTree == null)
        {
    		exeutionTree = new TimesTree();
            ThreadMap.put(CONTEXT_KEY,exeutionTree);
        }
        return exeutionTree;
    } 
}
