/*
 * A LinearLayout that fades out before it becomes GONE, using the R.anim.fade animation with a
 * duration read from the SlidingPanel styleable. setVisibility(GONE) on a visible panel only
 * starts the fade; hideListener then calls setVisibility(GONE) again when the fade ends, and
 * because animating is still true that second call takes the plain path and really hides the view.
 * SavedState carries a visibility int through a Parcel after the superclass state.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Fade length in milliseconds, as passed to Animation.setDuration; 300 unless the styleable
     * attribute sets another value.
     */
    private int duration = 300;
    /**
     * True from the start of a fade until the next setVisibility call, which then cancels the fade
     * or completes the hide.
     */
    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of R.styleable.SlidingPanel. If it is unset, the
        // current value is kept.
        duration = a.getInt(0, duration);
        a.recycle();

        // Loaded once and reused for every hide; its duration and listener are set again each time
        // a fade starts.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hiding a shown panel fades it out over its duration first; hideListener hides it then. A
     * show during the fade cancels it.
     */
    @Override
    public void setVisibility(int visibility) {
        // A GONE on an INVISIBLE panel, or a GONE while a fade is already running, skips this
        // branch and hides at once.
        if (visibility == GONE && getVisibility() == VISIBLE && !animating) {
            animating = true;
            fadeAnimation.setDuration(duration);
            fadeAnimation.setAnimationListener(hideListener);
            startAnimation(fadeAnimation);
            return;
        }
        if (animating) {
            // Detached first, as clearing the animation ends it.
            fadeAnimation.setAnimationListener(null);
            clearAnimation();
        }
        animating = false;
        super.setVisibility(visibility);
    }
    
    static class SavedState extends BaseSavedState {
    	int visibility;
    	
    	/**
    	 * Reads the superclass state first and then visibility, the same order writeToParcel
    	 * writes them, so the two must change together.
    	 */
    	private SavedState(Parcel in) {
    		super(in);
    		
    		visibility = in.readInt();
    	}
    	
    	@Override
    	public void writeToParcel(Parcel out, int flags) {
    		super.writeToParcel(out, flags);
    		
    		out.writeInt(visibility);
    	}
    	
    	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
    		@Override
    		public SavedState createFromParcel(Parcel source) {
    			return new SavedState(source);
    		}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
    	};
    }
    
	/**
	 * On end it calls setVisibility(GONE) while animating is still true, so that call detaches
	 * this listener, clears the animation and hides the view instead of starting a new fade.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
}
