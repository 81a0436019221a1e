package it.reply.sytel.exist.log.times;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Struttura dati ad albero che permette il tracciamento del tempo di esecuzione.
 * <br>
 * Ogni nodo rappresenta un subsystem di intervento. Un livello sottostante rappresenta
 * un subsystem usato dal padre.
 */
public class TimesTree
{
	final static public String DEFAULTCATEGORY = OpCategoryIds.INTERNAL;
	// nodo di default dell'albero
	/*@ non_null @*/private TimesTreeNode rootNode;
	
	// nodo in fase di elaborazione (per aggiungere un figlio)
	/*@ non_null @*/ private TimesTreeNode currentNode;

	// Hashtable with total times divided by categories
	private Hashtable hashTotalTimes  = null;

	/**
	 * costruisce un albero con un nuovo rootNode
	 */
	public TimesTree()
	{
		rootNode = new TimesTreeNode();
		// currentNode starts at the root. addNode() moves it down one level and goUp() moves it
		// back.
		currentNode = rootNode;
	}

	/**
     * Crea un nuovo nodo al livello sottostante del currentNode e lo rende il currentNode
	 * @param operationId il subsystem considerato
	 * @param category la categoria del nuovo nodo
	 * @return l'indirizzo del nuovo nodo
	 */
	public String addNode(String operationId, String category)
	{
		// Nodes added later nest under this one until goUp() is called.
		TimesTreeNode newNode = currentNode.addChild(operationId, category);
		currentNode = newNode;
		return currentNode.getAddress();
	}

	/**
	 * Ritorna al nodo padre del currentNode
	 */
	public void goUp()
	{
		// Trovo il padre del nodo corrente
		TimesTreeNode parentNode = currentNode.goUp();

		// Se il nodo corrente ha un nodo padre (risalit.. nodo alla root)
		if( parentNode != null)
		{
			// When there is no parent, currentNode is left as it is, so extra goUp() calls stop at
			// the top.
			currentNode = parentNode;
		}

	}

	/**
	 * Ritorna al nodo padre del nodo denotato dal parametro.
	 */
	public void goUp(String address)
	{
		// An address longer than the current one, or not a prefix of it, does not denote the
		// current node or one of its ancestors, so the call is ignored.
		if(address.length() > currentNode.getAddress().length())
			return;
		if(!currentNode.getAddress().regionMatches(0, address, 0, address.length()))
			return;


		// Climbs up to the node with this address (or to the root address), then one more step to
		// leave it. Example: with current at a grandchild of that node, this takes three goUp()
		// calls in all.
		while(!address.equals(currentNode.getAddress()) && !(currentNode.getAddress().equals("")))
			goUp();
		goUp();
	}

	/**
	 * The time tree is printed without Total Time fields
	 *
	 * @return String representation of the time tree.
	 */
	public String toStringWithoutTotalTime()
	{

		// partendo dal currentNode attraversa l'albero
		// stampando conteggio e subsystem
		String output = getToStringNotPrintedChilds();

		// freeChilds : Disconnette tutti i suoi nodi al di sotto
		//              del nodo root.
		freeChilds();

		return output;
	}

	/**
	 * Returns String representation of the time tree without freeChilds().
	 *
	 * @return String representation of the time tree.
	 */
	public String toStringWithoutTotalTimeWithoutFree()
	{
		String output = getToStringNotPrintedChilds();
		return output;
	}

	/**
	 * String representation of the time tree
	 *
	 * @return String representation of the time tree.
	 */
	@Override
	public String toString()
	{

		String totalTimesString = "";

		// partendo dal currentNode attraversa l'albero
		// stampando conteggio e subsystem
		String reportString = getToStringNotPrintedChilds();

		// An empty report means there are no unprinted nodes, so the totals are not computed and
		// hashTotalTimes keeps its previous value.
		if (reportString.equals(""))
		{
			totalTimesString = "Invocated computational operation without Checked Nodes";
		}
		else
		{
			// getTotalsTimeReport() elabora i totali per categoria
			totalTimesString = getTotalsTimeReport();
		}

		// freeChilds : Disconnette tutti i suoi nodi al di sotto
		//              del nodo root.
		freeChilds();

		return reportString + totalTimesString;
	}

	/**
	 * Returns String representation of the Times per category
	 *
	 * @return String representation of the Total times per category.
	 */
	public String toStringOnlyTotalTime()
	{

		String totalTimesString = "";

		// getTotalsTimeReport() elabora i totali per categoria
		totalTimesString = getTotalsTimeReport();

		// freeChilds : Disconnette tutti i suoi nodi al di sotto
		//              del nodo root.
		freeChilds();

		return totalTimesString;
	}
	
	/**
	 * Returns String representation of the Times per category without freeChilds()
	 *
	 * @return String representation of the Total times per category.
	 */
	public String toStringOnlyTotalTimeWithoutFree()
	{
		String totalTimesString = "";

		// getTotalsTimeReport() elabora i totali per categoria
		totalTimesString = getTotalsTimeReport();

		return totalTimesString;
	}

	/**
	 * Returns the sum of the execution times of the not printed children
	 * of the node currentNode. This method doesn't call the freeChilds()
	 * method.
	 *
	 * @return long
	 */
	public long getCurrentTime()
	{
		// Only unprinted direct children are summed, and a negative exec time counts as 0.
		// Example: children with 40, -1 and 25 give 65.
		if (!currentNode.hasChilds())
			return 0;

		long totalCurrentTime = 0;
		Enumeration childsEnum = currentNode.getChilds().elements();
		TimesTreeNode child = null;

		while (childsEnum.hasMoreElements())
		{
			child = (TimesTreeNode)childsEnum.nextElement();
			if (!child.isPrinted())
				totalCurrentTime += ((child.getExecTime() < 0) ? 0:
											  child.getExecTime());
		}
		return totalCurrentTime;
	}
	
	/**
	 * Calls the freeChilds() method.
	 */
	public void setPrinted()
	{
		freeChilds();
	}
	
	/**
	 * Returns the Total Times per category Hashtable.
	 *
	 * @return Hashtable contains the categories and the total time for each category
	 */
	public Hashtable getOperationsTimeHashtable()
	{
		Hashtable output1 = new Hashtable();

		// hashTotalTimes is null until getTotalsTimeReport() has run: the totals are computed first.
		if (hashTotalTimes == null)
			getTotalsTimeReport();
		Iterator keys = hashTotalTimes.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			HashElement he = (HashElement)hashTotalTimes.get(key);
			// The result is a new table of Long values, so later reports do not change it.
			output1.put(key, new Long(he.getTime()));
		}
		return output1;
	}

	/******************************************************************************************************/
	/** PRIVATE METHODS **/

	/**
	 * Preso il currentNode, stampa ogni sottoalbero dei figli
	 * che non e' stato ancora stampato
	 *
	 * @return String representation of the not printed subtrees.
	 */
	private String getToStringNotPrintedChilds()
	{
		// With no children, the current node itself is rendered. For the root this gives an empty
		// string.
		if (!currentNode.hasChilds())
			return getSubTreeString(currentNode);

		StringBuffer output = new StringBuffer();

		// Stampa per ogni figlio non ancora stampato
		// il subsystem piu' eventuali sottosystem
		Enumeration childsEnum = currentNode.getChilds().elements();

		TimesTreeNode child = null;
		while (childsEnum.hasMoreElements())
		{
			child = (TimesTreeNode)childsEnum.nextElement();
			if (!child.isPrinted())
			{
				output.append(getSubTreeString(child));
			}
		}
		return output.toString();
	}

	/**
	 * String representation of a time tree.
	 *
	 * @return String representation of the subtree.
	 */
	// Metodo ricorsivo
	/*@ ensures \result != null
	@*/
	private String getSubTreeString(final TimesTreeNode node)
	{
		if (node == null)
			return "";

		Vector childs = node.getChilds();
		// Here a null children Vector marks a leaf.
		if (childs == null)
		{
			// Trattasi di nodo foglia
			if (node == rootNode)
			{
				return "";
			}
			else
			{
				return node.toString();
			}
		}

		// The root, and any node with a negative exec time, adds neither its own text nor
		// brackets; its children are still rendered in line.
		StringBuffer partialExecutionTimeBuffer = new StringBuffer();

		// nodo differente da nodo di default dell'albero (root)
		if (node != rootNode && node.getExecTime() >= 0)
		{
			// aggiunge su buffer caratteristiche del nuovo nodo
			// (conteggio e subsystem)
			partialExecutionTimeBuffer.append(node.toString());

			// e aggiunge al buffer un [ per indicare l'inizio dei figli
			partialExecutionTimeBuffer.append("[");
		}

		// i counts the children still to come. A comma follows a child only if more follow and
		// that child has no children. Example: leaves a, c around a parent b gives "a,b[...]c".
		int i = childs.size();
		Enumeration childsEnum = childs.elements();
		TimesTreeNode currChild = null;

		// ciclo attraverso tutti i child del nodo
		while (childsEnum.hasMoreElements())
		{
			currChild = (TimesTreeNode)childsEnum.nextElement();

			// richiamo (RICORSIONE)
			partialExecutionTimeBuffer.append(getSubTreeString(currChild));

			// la virgola non si pone per:
			//  1. l'ultimo nodo
			//  2. i nodi che hanno figli
			if (--i > 0 && i < childs.size() && !currChild.hasChilds())
				partialExecutionTimeBuffer.append(",");

		}

		// nodo differente da nodo di default dell'albero (root)
		if (node != rootNode && node.getExecTime() >= 0)
			partialExecutionTimeBuffer.append("]");

		return partialExecutionTimeBuffer.toString();
	}

	/**
	 * String representation of the Total times per category with
	 * additional Internal Business time field
	 *
	 * @return totalTimesString : String representation of the Total times per category.
	 */
	private String getTotalsTimeReport()
	{
		StringBuffer output = new StringBuffer();

		// The table is rebuilt on every report. The three known categories are seeded so they are
		// always listed, at 0 if unused.
		hashTotalTimes = new Hashtable();

		// setting initial HT contains categories
		hashTotalTimes.put(OpCategoryIds.CONNECTIONS,new HashElement());
		hashTotalTimes.put(OpCategoryIds.REMOTECALLS,new HashElement());
		hashTotalTimes.put(DEFAULTCATEGORY,new HashElement());

		// setting total execution time (= Call Time)
		long totalInternalTime = SetHashtableTotalsTimeNotPrintedChilds();

		// Every category except the default is subtracted from the unprinted children's total, and
		// the rest is reported as IBInternalTime. Example: 100 total, 30 connections, 20 remote
		// calls gives IBInternalTime (50). Hashtable order sets the order of the listed
		// categories.
		Iterator keys = hashTotalTimes.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			// esclude il totale relativo al category DEFAULTCATEGORY (scorpora)
			if(key.equals(DEFAULTCATEGORY))
				continue;

			HashElement he = (HashElement)hashTotalTimes.get(key);
			output.append(" - ").append(key).append(" (").append(he.getTime()).append(")");
			totalInternalTime -= he.getTime();
		}

		output.append(" - IBInternalTime (").append(totalInternalTime).append(")");

		return output.toString();
	}

	/**
	 * Pone totali nell'hashtable
	 *
	 * @return totalInternalTime : somma dei tempi di esecuzione dei figli
	 *                             non ancora stampati del currentNode
	 */
	private long SetHashtableTotalsTimeNotPrintedChilds()
	{

		// A current node without children has its own subtree totalled into the table, but 0 is
		// returned as the base time.
		if(!currentNode.hasChilds()) {

			// se non ha child devo mettere il tempo nella hash table

			saveTotalTime(currentNode);

			return 0;
		}

		long totalInternalTime = 0;

		Enumeration childsEnum = currentNode.getChilds().elements();
		TimesTreeNode child = null;
		while (childsEnum.hasMoreElements()) {
			child = (TimesTreeNode)childsEnum.nextElement();
			if (!child.isPrinted()) {
				totalInternalTime += ((child.getExecTime() < 0) ? 0:
											     child.getExecTime());
				// The whole subtree of each unprinted child is totalled, not only the child
				// itself.
				saveTotalTime(child);
			}
		}
		return totalInternalTime;
	}

	/**
	 * Writes the execution time of the node and, recursively, of all its
	 * children in the hash table (hashTotalTimes), using the node category
	 * as the key.
	 */
	private void saveTotalTime(final TimesTreeNode node)
	{
		if (node == null)
			return;

		// ******************************************** //
		// SALVA IN HASHTABLE
		addTimeToHashTable(node);
		// ******************************************** //

		Vector childs = node.getChilds();
		if (childs == null)
		{
			return;
		}

		Enumeration childsEnum = childs.elements();
		while (childsEnum.hasMoreElements())
		{
			saveTotalTime((TimesTreeNode)childsEnum.nextElement());
		}

	}

	/**
	 * Puts time in main hash table (hashTotalTimes) using the node category as
	 * the key.
	 */
	private void addTimeToHashTable(final TimesTreeNode node)
	{
		long totTime=0;
		long nodeTime = (node.getExecTime() < 0) ? 0: node.getExecTime();

		// If this category was last recorded at an address on the same branch (an ancestor or a
		// descendant), the node's time is already included and is skipped.
		if(hashTotalTimes.containsKey(node.getCategory()))
		{
			// estraggo l'elemento corrispondente al category, se ha esecuzione
			// sommo al tempo precedente del category
			HashElement element = ((HashElement)hashTotalTimes.get(node.getCategory()));

			String hashAddress = element.getAddress();
			String nodeAdderess = node.getAddress();

			// se il nodo E' in un sottoalbero del nodo "category" allora il tempo
			// di execuzione non va sommato (in quando esso e' gia stato sommato)
			if(isEachOtherInSubTree(hashAddress, nodeAdderess))
				return;

			// la chiave esiste e il nodo non e' uno dei suoi figli
			// quindi estrai il suo tempo di esecuzione e sommalo sul tempo totale del category
            totTime = element.getTime();

			// The element is replaced, and its address becomes this node's, so later nodes of the
			// category are checked against this branch.
			totTime += nodeTime;

			// Crea un nodo
			hashTotalTimes.put(node.getCategory(), new HashElement(totTime,node.getAddress()));

			// devo sottrarre tempo di esecuzione del nodo dal padre di quel category:
			// il nodo in esame appartiene ad una categoria piu specifica (figlio)
			// e non basta sommare al tempo precedente del suo (del nodo)
			// padre se non si sottrae il tempo che e appena stato inserito
			sottraiAllaCategoriaPadreNellHash(node);
		}
		// la chiave non esiste:
		// put del category con dati del nodo esaminato
		// cosi inizializzo questa categoria al tempo di esecuzione di questo figlio
		else
		{
			totTime = nodeTime;
			hashTotalTimes.put(node.getCategory(), new HashElement(totTime,node.getAddress()));

			// devo sottrarre tempo di esecuzione del nodo dal padre di quel category
			sottraiAllaCategoriaPadreNellHash(node);
		}
	}

	/**
	 * Per calcolare il tempo di esecuzione reale di una systemId bisogna sottrarre
	 * il tempo di esecuzione del nodo in esame al tempo della categoria padre in essa
	 * contenuta
	 * I controlli dentro il metodo garantiscono che il sottrarre sia fatto solo se
	 * i due nodi ricadono entrambi nello stesso "ramo"
	 * Questo garantisce che il tempo sia sottratto solo dalla categoria immediatamente
	 * superiore.
	 * Compilo la hash con il tempo della categoria padre alla quale e'stato sottratto il
	 * tempo di esecuzione del nodo corrente.
	 */
	private void sottraiAllaCategoriaPadreNellHash(TimesTreeNode node){

		// Finds the other category whose recorded address is on this node's branch and is longest,
		// i.e. nearest, and takes this node's time off it. Example: RemoteCalls at 100 over a
		// Connections node of 30 leaves RemoteCalls at 70 and Connections at 30.
		String nodeAdderess	= node.getAddress();

		// Bisogna estrarre il tempo della categoria "piu' specifica" fra le categorie
		// gia' presenti nella hastable (hastable.keys). Non si conoscono a priori
		// quali saranno le categorie "sottratte" e non si sa quali siano le uniche categorie
		// nella hastable.
		// Estraggo quindi tutte le system e per ognuna, se riconosce l'address del
		// figlio in esame, tra tutti i "sottoalbero"
		// scelgo l'albero della systemId piu' specifica vale a dire quella
		// con l'address piu' lungo ( in caratteri ) cioe' il solo tra tutti i sottoalberi della categoria
		// specifica che riconosce il descendent nodo in esame.
		Iterator keys = hashTotalTimes.keySet().iterator();

		String keyLastFather = null;
		HashElement lastFatherElement = null;

		while( keys.hasNext() ) {
			String key = (String)keys.next();

			//esclude il categoria in esame
			if (key.equals(node.getCategory()))
				continue;

			// estrazione tempo di esecuzione della systemId
			HashElement element = ((HashElement)hashTotalTimes.get(key));

			String hashAddress = element.getAddress();

			// confronto gli address della systemId e del figlio al di sotto
			if(isEachOtherInSubTree(hashAddress, nodeAdderess)){
				// nota che all'inizio lastFatherElement sara' null vedi sotto
				if((lastFatherElement == null) ||
					((lastFatherElement != null) &&
					 (lastFatherElement.getAddress().length() < hashAddress.length()))
				  )
				{
					lastFatherElement = element;
					keyLastFather = key;
				}
			}
		}
		if(lastFatherElement != null) {
			// qui estraggo il tempo di esecuzione della systemId "piu
			// vicina" al nodo in esame e gli sottraggo il tempo di esecuzione
			// del nodo in esame
			long hashElementTime = lastFatherElement.getTime();
			hashElementTime -= (node.getExecTime() < 0) ? 0 : node.getExecTime();
			lastFatherElement.setTime(hashElementTime);
			hashTotalTimes.put(keyLastFather, lastFatherElement);
		}
	}

	/**
	 * Se il currentNode e' il root, lo sostituisce con un nuovo root;
	 * altrimenti marca come stampati i figli del currentNode.
	 */
	private void freeChilds()
	{
		// At the root, the whole tree is replaced, so addresses returned earlier no longer exist.
		// Below the root, the children are only marked printed and are kept.
		if (currentNode == rootNode)
		{
			rootNode = new TimesTreeNode();
			currentNode = rootNode;
		}
		else
		{
			setChildsPrinted();
		}
	}

	/**
	 * Marca come stampati tutti i figli del currentNode.
	 */
	private void setChildsPrinted(){
		if (currentNode.hasChilds())
		{
			TimesTreeNode child = null;
			Enumeration childsEnum = currentNode.getChilds().elements();
			while (childsEnum.hasMoreElements())
			{
				child = (TimesTreeNode)childsEnum.nextElement();
				child.setPrinted(true);
			}
		}
	}

	/**
	 * Returns TRUE if:<P>
	 * - address1 is in the subtree of address2 <OR> <P>
	 * - address2 is in the subtree of address1
	 *
	 * @return boolean
	 */
	private boolean isEachOtherInSubTree(String address1, String address2){
		// This is a prefix test over the shorter length, so it holds in both directions. Example:
		// "AB" with "ABC" is true, "AB" with "AC" is false.
		int minLength = (address1.length() > address2.length())?address2.length():address1.length();
		if(address2.regionMatches(0, address1, 0, minLength))
			return true;
		return false;    
	}
	
	/**
	 * Inner class for a Hash Element
	 */
	class HashElement
	{
		// the current time of execution.
		// tracking the last child 
		long sumTime = 0;
		/**
		 * Seeded categories keep "-" as their address until a node of that category is recorded.
		 */
		String lastAddress = "-";
	
		// constructor without params	
		HashElement()
		{
			sumTime = 0;
		}
		
		// full-parameters cosntructor	
		HashElement(long somma, String adr)
		{
			sumTime = somma;
			lastAddress = adr;
		}
	
		// gets the time param
		long getTime()
		{
			return sumTime;
		} 
		
		// sets the time param
		void setTime(long time)
		{
			sumTime = time;
		} 
	
		// sets the address param	
		void setAddress(String adr)
		{
			lastAddress = adr;
		} 
	
		// gets the address param	
		String getAddress()
		{
			return lastAddress;
		} 
	}
}
