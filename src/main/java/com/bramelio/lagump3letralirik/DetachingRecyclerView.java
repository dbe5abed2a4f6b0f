/*
 * RecyclerView that clears its adapter whenever it is detached from its window, so a detached list
 * keeps no adapter.
 */
package com.bramelio.lagump3letralirik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true removes and recycles the existing item views as the adapter is set to null.
		this.swapAdapter(null, true);
	}
}
