/*
 * Shows an indeterminate ProgressBar that spins the loading_wheel_animation drawable instead of
 * the platform default; each constructor sets the resource id and then applies it.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import pl.prinodex.cpgo.R;

public class LoadingWheel extends ProgressBar {

	private int animationResId;
	
	public LoadingWheel(Context context) {
		super(context);
		
		// Assigned before setLoadingWheelAnimation is called, because that method reads it.
		this.animationResId = R.drawable.loading_wheel_animation;

		this.setLoadingWheelAnimation(context);
	}
	
	public LoadingWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.animationResId = R.drawable.loading_wheel_animation;
		
		this.setLoadingWheelAnimation(context);
	}

	public LoadingWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.animationResId = R.drawable.loading_wheel_animation;
		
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
