/*
 * Shows an indeterminate ProgressBar that spins the connecting_wheel_animation drawable instead of
 * the platform default, and every constructor applies it once the superclass is built.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import pl.prinodex.cpgo.R;

public class ConnectingWheel extends ProgressBar {

	/**
	 * This initializer runs before each constructor body, so setLoadingWheelAnimation can already
	 * read it.
	 */
	private int animationResId = R.drawable.connecting_wheel_animation;
	
	public ConnectingWheel(Context context) {
		super(context);

		this.setLoadingWheelAnimation(context);
	}
		
	public ConnectingWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setLoadingWheelAnimation(context);
	}
	
	public ConnectingWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setLoadingWheelAnimation(context);
	}
	
	private void setLoadingWheelAnimation(Context context) {
			
		this.setIndeterminate(true);
		this.setIndeterminateDrawable(context.getResources().getDrawable(animationResId));
		
	}
	
	private void setSize(int width, int height) {
		
		try {
		
			ViewGroup.LayoutParams buttonLayoutParams = this.getLayoutParams();
		    
			// Nothing changes when the view has no layout params yet.
			if (buttonLayoutParams == null)
				return;

			buttonLayoutParams.width = width;
			buttonLayoutParams.height = height;
			this.setLayoutParams(buttonLayoutParams);
			
		}

		catch (Exception e) { }

	}
	
}
