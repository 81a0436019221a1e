/*
 * Generic parent/child tree node that keeps its children in a lazily created Vector. addChild both
 * appends a child and sets its parent, while setChild, isChild and removeChild find children with
 * indexOf, which compares these nodes by identity.
 */
package it.reply.sytel.exist.log.times;

import java.util.Enumeration;
import java.util.Vector;

public class TreeNode {
	
	private Vector childs = null;
	
	private TreeNode parent = null;
	
	public TreeNode(){
		
	}
	
	/**
	 * Replaces oldChild at the same index and changes neither node's parent; childs must be
	 * non-null. Returns false if oldChild is absent.
	 */
	public boolean setChild(TreeNode oldChild, TreeNode newChild){
		boolean exist = false;
		int index = childs.indexOf(oldChild);
		if(index >= 0){
			exist = true;
			childs.setElementAt(newChild,index);
		}
		return exist;
	}
	
	public boolean isChild(TreeNode child){
		int index = (this.childs == null) ? -1 : this.childs.indexOf(child);
		return (index >= 0);
	}
	
	public void addChild(TreeNode child){
		child.setParent(this);
		if (childs == null){
			this.childs = new Vector();
		}
		this.childs.add(child);
	}
	
	public TreeNode removeChild(TreeNode child){
		int index = (childs == null) ? -1 : childs.indexOf(child);
		if(index >= 0){
			return (TreeNode)childs.remove(index);
		}
		return null;
	}
	
	public Vector getChilds() {
		return childs;
	}
	
	/**
	 * Needs a child added or a Vector set first, since childs starts out null.
	 */
	public Enumeration getEnumerationChilds() {
		return childs.elements();
	}
	
	public void setChilds(Vector newChilds) {
		this.childs = newChilds;
	}
	
	public TreeNode getParent() {
		return parent;
	}
	
	public void setParent(TreeNode parentNode) {
		this.parent = parentNode;
	}
	
	/**
	 * True once a Vector exists, even if it has been emptied by removals.
	 */
	public boolean hasChilds(){
		Vector childs = this.getChilds();
		return ((childs != null)); 
	}
}
