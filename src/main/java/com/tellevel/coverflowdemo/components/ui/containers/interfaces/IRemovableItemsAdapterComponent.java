/*
 * Declares a callback for removing one item, given its position, view and data.
 */
package com.tellevel.coverflowdemo.components.ui.containers.interfaces;

import android.view.View;

public interface IRemovableItemsAdapterComponent
{
    public boolean onItemRemove( int position, View view, Object dataItem );
}
