/*
 * Provides a LinearLayout that reads a duration from its XML attributes, loads a fade animation,
 * and holds a listener that removes the view from layout with GONE once an animation ends. A
 * nested saved state carries one int through a Parcel.
 */
package com.bramelio.lagump3letralirik;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are resolved against the SlidingPanel styleable, so index 0 means the first
		// attribute declared there; the array must be recycled after the read.
		TypedArray attributeArray = context.obtainStyledAttributes( attrs, AppResources.Styleable.SlidingPanel, 0, 0);
		// Falls back to 300, the same value as the field initializer, when the attribute is
		// absent.
		duration = attributeArray.getInt(0, 300);
		attributeArray.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * GONE takes the panel out of layout entirely rather than just hiding it.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
	    public final void onAnimationEnd(Animation animation) {
	        setVisibility(View.GONE);
	    }

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

	};
	
	/**
	 * The constructor must read in the order writeToParcel writes: the superclass state first,
	 * then the int.
	 */
	static class SavedState extends BaseSavedState {
		int value;

		private SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Android rebuilds the state through this public static field named CREATOR.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
			}

			@Override
			public final SavedState[] newArray(int size) {
					return new SavedState[size];
			}
		};
	}

}
