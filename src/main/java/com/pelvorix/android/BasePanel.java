/*
 * Wraps one panel view for an Activity. The constructor either inflates the layout from
 * getViewResId into the given parent, or looks up an existing child with that id. The helpers then
 * reach child views, resources and activity launches through the held Activity and panel view.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvorix.android.util.ToastUtil;

public abstract class BasePanel {
	
	protected Activity mActivity;
	protected View mPanel;
	LayoutInflater mInflater;
	
	public BasePanel(Activity activity, ViewGroup nonroot) {
		this(activity, nonroot, false);
	}
	
	/**
	 * getViewResId is called from this constructor, so a subclass must not depend on its own
	 * fields there. When attaching, inflate with a non-null root returns the root, so mPanel
	 * becomes nonroot itself. Otherwise nothing is inflated and the id is looked up as a view
	 * inside nonroot.
	 */
	public BasePanel(Activity activity, ViewGroup nonroot, boolean attachToNonRoot) {
		mActivity = activity;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (attachToNonRoot) {
			mPanel = mInflater.inflate(getViewResId(), nonroot);
		} else {
			mPanel = nonroot.findViewById(getViewResId());
		}
	}
	
	abstract protected int getViewResId();
	
	protected View findViewById(int viewId) {
		return mPanel.findViewById(viewId);
	}
	

	
	protected String getArrayItem(int arrayId, int pos) {
		CharSequence[] values = mActivity.getResources().getTextArray(arrayId);
		if (values != null)
			return values[pos].toString();
		return "";
	}
	
	protected String getString(int id) {
		return mActivity.getResources().getString(id);
	}
	
	public View getView() {
		return mPanel;
	}
	
	/**
	 * A failed launch, such as an intent with no matching activity, is caught and printed, then
	 * shown as a long toast naming the intent; the caller never sees the exception.
	 */
	public void startActivity(Intent intent) {
		try {
			mActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();			
			ToastUtil.show(mActivity, "Failed to start the activity: " + intent, Toast.LENGTH_LONG);
		}
	}
}
