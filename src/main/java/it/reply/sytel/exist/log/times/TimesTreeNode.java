/*
 * Records nested operation timings as a tree. Each child created through addChild stamps its own
 * start time, and goUp stamps the end and elapsed time on the node it is called on and then
 * returns the parent, so callers step down when an operation starts and up when it ends. Nodes
 * also carry a category, a printed flag and an address string built from their parent's address.
 * On the root, adding a child whose operationId matches an existing child swaps the new node into
 * that child's slot.
 */
package it.reply.sytel.exist.log.times;

import java.util.Enumeration;
import java.util.Vector;

public class TimesTreeNode extends TreeNode{
	
	private String operationId = "undefined";
	
	/**
	 * All three stay -1 until set; a root built by the public constructor never gets a start time.
	 */
	private long startTime = -1, endTime = -1, execTime = -1;
	
	private String category = "";
	
	private boolean isPrinted = false;

	private String address = "";
	
	public TimesTreeNode(){
		super();
	}
	
	private TimesTreeNode(String operationId){
		this.operationId = operationId;
		this.startTime = System.currentTimeMillis();
	}
	
	public TimesTreeNode addChild(String operationId,String categoria){
		TimesTreeNode node = addChild(operationId);
		node.setCategory(categoria);
		return node;
	}
	
	/**
	 * Nodes without a parent keep their times unset and return null. Example: start 1000 and end
	 * 1250 give an execTime of 250.
	 */
	public TimesTreeNode goUp(){
		if (getParent() != null){
			this.endTime = System.currentTimeMillis();
			this.execTime = this.endTime - this.startTime;
		}
		return (TimesTreeNode)getParent();
	}
	
	public String getOperationId() {
		return operationId;
	}
	
	public String getStartTimeToString(){
		return "" + this.startTime;
	}
	
	public String getEndTimeToString(){
		return "" + this.endTime;
	}
	
	public String getExecTimeToString(){
		return "" + this.execTime;
	}
	
	public long getStartTime(){
		return this.startTime;
	}
	
	public long getEndTime(){
		return this.endTime;
	}
	
	public long getExecTime(){
		return this.execTime;
	}
	
	public String getCategory() {
		return this.category;
	}

	public String getAddress() {
		return address;
	}
	
	public void setPrinted(boolean isToBePrinted){
		this.isPrinted = isToBePrinted;
	}
	
	public boolean isPrinted(){
		return this.isPrinted;
	}
	
	public String toString(){
		String str = "("+this.execTime+")";
		// A negative execTime means goUp has not yet run on this node.
		if(this.execTime < 0){
			str = " (Not still terminated) ";
		}
		return operationId + str;
	}

	private TimesTreeNode addChild(String operationId){
		TimesTreeNode childNode = new TimesTreeNode(operationId);
		childNode.setParent(this);
		// Sulla radice un figlio con lo stesso operationId viene sostituito dal nuovo nodo.
		if (this.hasChilds() && this.getParent() == null){
			TimesTreeNode childNodeOld = findChildNode(operationId);
			if(childNodeOld !=  null){
				// The old child is detached, and its subtree stays with it; the new node inherits
				// the old address instead of getting a fresh one.
				childNodeOld.setParent(null);
				this.setChild(childNodeOld,childNode);
				childNode.address = childNodeOld.getAddress();
				return childNode;
			}
		}
		if (!this.hasChilds()){
			this.setChilds(new Vector());
		}
		this.addChild(childNode);
		childNode.setAddress();
		return childNode;
	}
	
	private void setCategory(String category){
		this.category = category;
	}
	
	/**
	 * The address is the parent's address followed by the sibling count after this node was
	 * appended, so it must run after addChild. Example: under a root with address "", the first
	 * child gets "1", and the second child's first child gets "21".
	 */
	private void setAddress(){
		Vector brother = this.getParent().getChilds();
		if (brother == null){
			return ;
		}
		this.address = ((TimesTreeNode)this.getParent()).getAddress() + brother.size();
	}
	
	private TimesTreeNode findChildNode(String opId){
		Enumeration childsEnum = this.getEnumerationChilds();
		while(childsEnum.hasMoreElements()){
			TimesTreeNode currChild = (TimesTreeNode)childsEnum.nextElement();
			if (currChild.getOperationId().equals(opId)){
				return currChild;
			}
		}
		return null;
	}
	
}
