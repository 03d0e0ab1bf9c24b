/*
 * Declares one operation that removes the item at a position from an adapter.
 */
package com.tellevel.coverflowdemo.components.ui.containers.interfaces;

public interface IRemoveFromAdapter {
	
	public void removeItemFromAdapter(int position);

}
