/*
 * Base for home page cards: a BasePanel whose subclasses must supply refresh, with a no-op
 * one-click action and search off by default.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class AbstractHomeCard extends BasePanel
{
	public AbstractHomeCard(Activity context, ViewGroup layout) 
	{
		this(context, layout, false);
	}

	public AbstractHomeCard(Activity context, ViewGroup layout, boolean attachToRoot) 
	{
		super(context, layout, attachToRoot);
	}

	public abstract void refresh();
	
	public void oneclickAction()
	{
	}

	public boolean searchAble()
	{
		return false;
	}
}
