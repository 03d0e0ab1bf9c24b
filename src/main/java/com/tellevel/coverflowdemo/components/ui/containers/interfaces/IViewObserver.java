/*
 * Declares a callback fired when a view at a position leaves its parent.
 */
package com.tellevel.coverflowdemo.components.ui.containers.interfaces;

import android.view.View;

public interface IViewObserver
{
    public void onViewRemovedFromParent( View item, int position );
}
