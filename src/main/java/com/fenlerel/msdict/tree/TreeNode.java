/*
 * Holds a tree of titled nodes in which a node with a null link is a group and any other node is
 * an item. Children are created lazily, and each child refers to its parent through a
 * WeakReference set by insertChild, so a node does not keep its parent alive. Groups are kept
 * ahead of items: addGroup inserts at the front, addItem and moveInto place new entries after the
 * leading groups, and all four sort methods order groups before items. Links are found by
 * depth-first search, and the index field recorded on insertion drives the index-based sorts.
 */
package com.fenlerel.msdict.tree;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TreeNode {
	private int index;
	private boolean expanded;
	/**
	 * Null until the first insertion unless a positive capacity is given; accessors such as
	 * getChild and removeChild assume it exists.
	 */
	private ArrayList<TreeNode> children = null;
	private WeakReference<TreeNode> parentRef = null;
	private String title;
	private String link;
		
	public TreeNode(String title, String link, int childCapacity) {
		this.title = title; 
		this.link = link;
		if(childCapacity > 0) {
			children = new ArrayList<TreeNode>(childCapacity);
		}
	}

	private void ensureChildren() {
		if(children == null) {
			children = new ArrayList<TreeNode>(1);
		}		
	}
		
	/**
	 * Requires a current parent. Detaches the node, then inserts it at the first position in
	 * target holding an item, or at the end if none does, and returns that position. Example:
	 * target children [G1, G2, I1] give position 2.
	 */
	public int moveInto(TreeNode target){
		int index = 0;
		getParent().removeChild(getIndexInParent());

		for(index = 0; index < target.getChildCount(); ++index){
			if(target.getGroupChild(index) == null){
				break;
			}			
		}
		target.insertChild(this, index);
		return index;
	}

	/**
	 * Copies title and link and recursively appends copies of the children in order; the expanded
	 * flag is not copied and the root of the copy has no parent.
	 */
	public TreeNode deepCopy() {
		TreeNode newNode = new TreeNode(this.getTitle(), this.getLink(), this.getChildCount());

		if(children != null) {
			for(TreeNode child : children) {
				newNode.insertChild(child.deepCopy(), -1);
			}			
		}
		
		return newNode;
	}
	
	public TreeNode getChild(int index) {
		return children.get(index);
	}

	/**
	 * A negative index appends. The stored index is the child count minus one after insertion,
	 * whatever position was used; inserting at 0 into three children records 3.
	 */
	public void insertChild(TreeNode node, int index) {
		ensureChildren();
		if(index >= 0){
			children.add(index, node);
		}
		else{
			children.add(node);
		}
		node.setIndex(children.size() - 1);
		node.parentRef = new WeakReference<TreeNode>(this);
	}
	
	public void addGroup(String groupTitle){
		TreeNode newNode = new TreeNode(groupTitle, null, 0);
		insertChild(newNode, 0);		
	}
	
	/**
	 * Places the new item before the first existing item, i.e. after the leading groups, or
	 * appends when no child has a link.
	 */
	public void addItem(String text, String link){
		TreeNode newNode = new TreeNode(text, link, 0);
		int insIndex = -1;
		
		if(children != null){
			//find the insert index
			int index = 0;
			for(; index < children.size(); ++index){
				TreeNode child = children.get(index);				
				if(child.getLink() != null){
					break;
				}
			}
			
			if(index != children.size()){
				insIndex = index;
			}			
		}
		
		insertChild(newNode, insIndex);		
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public final String getTitle() {
		return title;
	}

	public void removeChild(int index) {
		children.remove(index);		
	}
	
	public void setLink(String link) {
		this.link = link;
	}

	public final String getLink() {
		return link;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	@Override
	public Object clone() {
		return this.deepCopy();
	}

	public final int getChildCount() {
		return children != null ? children.size() : 0;
	}

	/**
	 * Returns the child only if it is a group; an item at that position gives null.
	 */
	public TreeNode getGroupChild(int index) {
		TreeNode child = children.get(index);
		return child.link == null ? child : null;
	}

	/**
	 * Depth-first, checking this node before its children, and returns the first match; expects a
	 * non-null link whenever any node in the subtree has one.
	 */
	public TreeNode findByLink(String link) {
		if(getLink() != null && link.equals(getLink())) {
			return this;
		}
		
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			TreeNode node = getChild(i).findByLink(link);
			if(node != null) {
				return node;
			}
		}
		return null;
	}
	
	/**
	 * Returns the position of the direct child whose subtree contains the link, not the depth of
	 * the match; -1 for a null or unknown link.
	 */
	public int indexOfLink(String link) {
		if(link != null) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				TreeNode node = getChild(i).findByLink(link);
				if(node != null) {
					return i;
				}
			}	
		}		
		return -1;
	}	
	
	public String getChildTitle(int index) {
		return children.get(index).title;
	}

	public boolean isExpanded() {
		return expanded;
	}
	
	public final TreeNode getParent() {
		return parentRef == null ? null : parentRef.get();
	}

	public String getChildLink(int index) {
		return children.get(index).link;
	}

	public boolean isGroup() {
		return link == null;
	}

	/**
	 * Removes by identity from the parent's list; parentRef is left set.
	 */
	public void removeFromParent() {
		getParent().children.remove(this);
	}

	public void clearChildren() {
		if(children != null)
			children.clear();
	}

	/**
	 * Groups first, then by lower-cased title; if either title is null or empty the two compare as
	 * equal.
	 */
	public void sortAscending() {
		if(children != null)
			Collections.sort(children, 
					new Comparator<TreeNode>() {
	
						@Override
						public int compare(TreeNode currentItem, TreeNode previousItem) {
							return compareNodes(currentItem, previousItem);												
						}
						
						private int compareNodes(TreeNode currentItem, TreeNode previousItem){
							if(currentItem.isGroup() && !previousItem.isGroup())
								return -1;
							if(!currentItem.isGroup() && previousItem.isGroup())
								return 1;
							if(!TextUtils.isEmpty(currentItem.title) && !TextUtils.isEmpty(previousItem.title))
								return currentItem.title.toLowerCase().compareTo(previousItem.title.toLowerCase());
							return 0;
						}
					});
	}
	
	/**
	 * Reverses only the title order; groups still come before items.
	 */
	public void sortDescending() {
		if(children != null)
			Collections.sort(children, 
					new Comparator<TreeNode>() {
	
						@Override
						public int compare(TreeNode currentItem, TreeNode previousItem) {
							return compareNodes(currentItem, previousItem);
						}
						
						private int compareNodes(TreeNode currentItem, TreeNode previousItem){
							if(currentItem.isGroup() && !previousItem.isGroup())
								return -1;
							if(!currentItem.isGroup() && previousItem.isGroup())
								return 1;
							if(!TextUtils.isEmpty(currentItem.title) && !TextUtils.isEmpty(previousItem.title))
								return -currentItem.title.toLowerCase().compareTo(previousItem.title.toLowerCase());
							return 0;
						}
					});
	}
	
	/**
	 * Orders by the index recorded when each node was inserted, groups still first.
	 */
	public void sortByIndexAscending() {
		if(children != null)
			Collections.sort(children, 
					new Comparator<TreeNode>() {
	
						@Override
						public int compare(TreeNode currentItem, TreeNode previousItem) {
							return compareNodes(currentItem, previousItem);												
						}
						
						private int compareNodes(TreeNode currentItem, TreeNode previousItem){
							if(currentItem.isGroup() && !previousItem.isGroup())
								return -1;
							if(!currentItem.isGroup() && previousItem.isGroup())
								return 1;
							return currentItem.index - previousItem.index;
						}
					});
	}
	
	public void sortByIndexDescending() {
		if(children != null)
			Collections.sort(children, 
					new Comparator<TreeNode>() {
	
						@Override
						public int compare(TreeNode currentItem, TreeNode previousItem) {
							return compareNodes(currentItem, previousItem);
						}
						
						private int compareNodes(TreeNode currentItem, TreeNode previousItem){
							if(currentItem.isGroup() && !previousItem.isGroup())
								return -1;
							if(!currentItem.isGroup() && previousItem.isGroup())
								return 1;
							return previousItem.index - currentItem.index;
						}
					});
	}

	
	/**
	 * Scans the parent's children by identity; returns -1 when there is no parent or the node is
	 * no longer in its list.
	 */
	public int getIndexInParent() {		
		if(parentRef == null)
			return -1;
		
		int index = 0;
		for(index = 0; index < getParent().getChildCount(); ++index){
			if(getParent().getChild(index) == this){
				return index;
			}
		}
		
		return -1;
	}

	/**
	 * Counts the children that are not groups.
	 */
	public int countItems() {
		int count = getChildCount();
		for(int index = count - 1; index >= 0; --index){
			if(getGroupChild(index) != null){
				--count;				
			}
		}
		return count;
	}

	/**
	 * n counts from 1 over children with a non-empty link. Example: children [G, I1, I2] with n =
	 * 2 return I2; n = 0 matches only an unlinked first child.
	 */
	public TreeNode getNthNamedChild(int n) {
		int currentNth = 0;
		for(int index = 0; index < getChildCount(); ++index){
			TreeNode current = getChild(index);			
			if(current.getLink() != null && current.getLink().length() > 0)
				++currentNth;
			
			if(currentNth == n)
				return current;
		}
		
		return null;		
	}
}
