/*
 * Measures a Fresco SimpleDraweeView so its height follows the drawable's aspect ratio at the
 * width the parent offers. With no drawable, or an intrinsic width that is not positive, normal
 * measurement is used.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class AspectRatioImageView extends SimpleDraweeView {

	public AspectRatioImageView(Context context) {
		super(context);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    Drawable d = getDrawable();

	    if(d != null){
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        int drawableWidth = d.getIntrinsicWidth();
	        if (drawableWidth > 0) {
	        	// Example: a 400x300 drawable measured at 800 px wide gives 300 * 800 / 400 = 600
	        	// px high, using integer math.
	        	int height = d.getIntrinsicHeight() * width / drawableWidth;
	        
	        	setMeasuredDimension(width, height);
	        } else {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	    } else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
	
}
