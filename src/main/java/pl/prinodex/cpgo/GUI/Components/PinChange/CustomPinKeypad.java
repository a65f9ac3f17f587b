package pl.prinodex.cpgo.GUI.Components.PinChange;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * Custom numeric keypad responsible for inputting decimal and erasing records.
 */
public class CustomPinKeypad extends RelativeLayout {

	// keys fields
	public static final int KEY_0 = 0;
	public static final int KEY_1 = 1;
	public static final int KEY_2 = 2;
	public static final int KEY_3 = 3;
	public static final int KEY_4 = 4;
	public static final int KEY_5 = 5;
	public static final int KEY_6 = 6;
	public static final int KEY_7 = 7;
	public static final int KEY_8 = 8;
	public static final int KEY_9 = 9;
	public static final int KEY_ERASE = 10;

	// length of animating visibility
	public static final long ANIMATION_DURATION = 700;

	// states of keypad
	public static final int STATE_HIDDEN = 0;
	public static final int STATE_HIDING = 1;
	public static final int STATE_SHOWING = 2;
	public static final int STATE_SHOWN = 3;

	// state - visibility
	private int state;

	// Animator observing view's translation Y
	private ObjectAnimator animator;

	// Pending runnable finishing the animation, removed on cancel
	private Runnable pendingRunnable;

	// Layout view located at the top of this view, needed for dynamic layout changing
	private View viewAbove;

	// Listener registered for receiving clicks of key events
	private OnKeyClickListener keyListener;

	// Detects flings and taps on the keypad
	private GestureDetector gestureDetector;

	// Keys in keypad
	private ImageButton keyButton0;
	private ImageButton keyButton1;
	private ImageButton keyButton2;
	private ImageButton keyButton3;
	private ImageButton keyButton4;
	private ImageButton keyButton5;
	private ImageButton keyButton6;
	private ImageButton keyButton7;
	private ImageButton keyButton8;
	private ImageButton keyButton9;
	private ImageButton eraseButton;

	/**
	 * Listener interface notified on key click event
	 * 
	 */
	public interface OnKeyClickListener {
		/**
		 * Called when a key is clicked.
		 * @param key clicked key, one of the KEY_ constants
		 */
		public void onKeyClicked(int key);
	}
	
	/**
	 * Touch listener for pressing key button when KeyGestureListener is used.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches on the keypad background are consumed only when the detector does not handle
			// them, while touches on keys pass the detector result through unchanged.
			if (v.getId() == CustomPinKeypad.this.getId()) {
				return !gestureDetector.onTouchEvent(event);
			} else {
				return gestureDetector.onTouchEvent(event);
			}
		}
	};
	
	public CustomPinKeypad(Context context) {
		super(context);
		bindViews();
		setupTouchListeners();
	}

	public CustomPinKeypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindViews();
		setupTouchListeners();
	}

	public CustomPinKeypad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindViews();
		setupTouchListeners();

	}

	/**
	 * Sets the listener notified about key clicks.
	 */
	public void setOnKeyClickedListener(OnKeyClickListener keyListener) {
		this.keyListener = keyListener;
	}

	public void setEraseEnabled(boolean enabled) {
		eraseButton.setEnabled(enabled);
	}

	/**
	 * Sets a View above this keypad. When visibilty needs to be changed then we
	 * need to layout above view too.
	 */
	public void setViewAbove(View viewAbove) {
		this.viewAbove = viewAbove;
	}

	/**
	 * 
	 * @return Returns visibility state that can be:
	 *         <ul>
	 *         <li>0 {@link #STATE_HIDDEN}
	 *         <li>1 {@link #STATE_HIDING}
	 *         <li>2 {@link #STATE_SHOWING}
	 *         <li>3 {@link #STATE_SHOWN}
	 *         </ul>
	 */
	public int getVisibilityState() {
		return state;
	}

	/**
	 * Sets visibility without animation
	 * 
	 * @param visible
	 */
	public void setKeypadVisible(boolean visible) {
		if (visible) {
			setVisibility(View.VISIBLE);
			state = STATE_SHOWN;
		} else {
			setVisibility(View.GONE);
			state = STATE_HIDDEN;
		}
	}

	/**
	 * Animates visibility to desired state.
	 * 
	 * @param visible
	 *            <code>true</code> when views need to be visible,
	 *            <code>false</code> when need to be gone.
	 * @param duration
	 *            Duration in millis of this animation.
	 */
	public void animateVisibility(boolean visible, long duration) {
		this.bringToFront();
		long startTime = 0; // start time of animation
		float startY = 0; // starting value of translation y

		// cancel animator if is currently running
		if (animator != null) {

			// ignore if already in or moving to the desired state
			if (visible && (state == STATE_SHOWING || state == STATE_SHOWN))
				return;
			else if (!visible
					&& (state == STATE_HIDING || state == STATE_HIDDEN))
				return;

			// cancel current pending runnable
			this.removeCallbacks(pendingRunnable);

			// store current translation y
			startY = (Float) animator.getAnimatedValue("translationY");
			startTime = animator.getCurrentPlayTime();

			// cancel animator
			animator.cancel();
		}

		if (visible) {
			state = STATE_SHOWING;
			setVisibility(View.VISIBLE);

			if (viewAbove != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewAbove
						.getLayoutParams();
				// The ABOVE rule is cleared while moving so the view above does not follow the
				// keypad translation, and it is set again only once showing has finished.
				lp.addRule(RelativeLayout.ABOVE, 0);
				viewAbove.setLayoutParams(lp);
			}

				// set pending runnable to cancel later
				pendingRunnable = new Runnable() {

					@Override
					public void run() {
						if (viewAbove != null) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewAbove
								.getLayoutParams();
						lp.addRule(RelativeLayout.ABOVE, getId());
						viewAbove.setLayoutParams(lp);
						}

						// Clearing the animator marks that nothing is running, so the next call
						// skips the cancel logic. This runnable is posted with or without a
						// view above, so the state always reaches SHOWN.
						animator = null;
						state = STATE_SHOWN;

					}
				};
				postDelayed(pendingRunnable, duration);

			// if startY equals 0 then start animation
			// from offscreen
			if (startY == 0)
				startY = ScreenUtils.getScreenHeight() * 0.6f;
			animator = ObjectAnimator.ofFloat(this, "translationY", startY, 0);
			animator.setDuration(startTime != 0 ? startTime : duration);
			animator.start();
		} else {
			// mark as hiding
			state = STATE_HIDING;

			// check if there are views above
			// to restore layout
			if (viewAbove != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewAbove
						.getLayoutParams();
				lp.addRule(RelativeLayout.ABOVE, 0);
				viewAbove.setLayoutParams(lp);
			}

			animator = ObjectAnimator.ofFloat(this, "translationY", 0 + startY,
					ScreenUtils.getScreenHeight() * 0.6f);
			animator.setDuration(startTime != 0 ? startTime : duration);
			animator.start();

			// set pending runnable to cancel later
			pendingRunnable = new Runnable() {

				@Override
				public void run() {
					setKeypadVisible(false);
					animator = null;
				}
			};
			// This runnable always uses the full duration even when the animator was shortened
			// after a reversal, so the view is only set GONE after that full time.
			postDelayed(pendingRunnable, duration);
		}
	}

	/**
	 * Binds all views to buttons in keypad.
	 */
	private void bindViews() {
		inflate(getContext(), R.layout.component_keypad_numeric, this);
		keyButton0 = (ImageButton) findViewById(R.id.numpad_btn_0);
		keyButton1 = (ImageButton) findViewById(R.id.numpad_btn_1);
		keyButton2 = (ImageButton) findViewById(R.id.numpad_btn_2);
		keyButton3 = (ImageButton) findViewById(R.id.numpad_btn_3);
		keyButton4 = (ImageButton) findViewById(R.id.numpad_btn_4);
		keyButton5 = (ImageButton) findViewById(R.id.numpad_btn_5);
		keyButton6 = (ImageButton) findViewById(R.id.numpad_btn_6);
		keyButton7 = (ImageButton) findViewById(R.id.numpad_btn_7);
		keyButton8 = (ImageButton) findViewById(R.id.numpad_btn_8);
		keyButton9 = (ImageButton) findViewById(R.id.numpad_btn_9);
		eraseButton = (ImageButton) findViewById(R.id.numpad_btn_erase);
		
		// phones use a dark gray background
		if (!ScreenUtils.isTablet())
			this
					.setBackgroundColor(getResources().getColor(
							R.color.cpgo_background_gray_dark));
	}

	private void setupTouchListeners() {

		// On phones a downward fling
		// hides the keypad
		gestureDetector = new GestureDetector(getContext(),
				new KeyGestureListener());

		setOnTouchListener(touchListener);
		keyButton0.setOnTouchListener(touchListener);
		keyButton1.setOnTouchListener(touchListener);
		keyButton2.setOnTouchListener(touchListener);
		keyButton3.setOnTouchListener(touchListener);
		keyButton4.setOnTouchListener(touchListener);
		keyButton5.setOnTouchListener(touchListener);
		keyButton6.setOnTouchListener(touchListener);
		keyButton7.setOnTouchListener(touchListener);
		keyButton8.setOnTouchListener(touchListener);
		keyButton9.setOnTouchListener(touchListener);
		eraseButton.setOnTouchListener(touchListener);
	}

	/**
	 * Custom gesture listener, that is detecting flings and pressed keys in
	 * keyboard
	 * 
	 */
	private class KeyGestureListener extends GestureDetector.SimpleOnGestureListener {

		private boolean doubleTapped = false;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// detects fling using only y axis
			// so we won't detect tapping motion
			if (!ScreenUtils.isTablet()) {
				// A fling closes the keypad only on phones and only when it moves down by at least
				// one eighth of the screen height; upward or shorter flings are ignored.
				if (e2.getY() - e1.getY() >= ScreenUtils.getScreenHeight()/8) {
					animateVisibility(false, ANIMATION_DURATION);
				}
			}

			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The second tap of a quick double tap would otherwise be lost, so it is reported as
			// an ordinary single tap of its own.
			doubleTapped = true;
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			if (doubleTapped) {
				doubleTapped = false;
				return onSingleTapUp(e);
			}
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent ee) {
			// Taps are ignored while the keypad is hidden or still animating, so a key cannot be
			// entered during the slide.
			if (keyListener == null || state != STATE_SHOWN)
				return false;

			// Raw screen coordinates are used because the event may come from the keypad or from
			// any key, each with its own local coordinates; the keys are compared in screen space.
			float x = ee.getRawX();
			float y = ee.getRawY();

			if (isPointInView(x, y, keyButton0)) {
				keyListener.onKeyClicked(0);
			} else if (isPointInView(x, y, keyButton1)) {
				keyListener.onKeyClicked(1);
			} else if (isPointInView(x, y, keyButton2)) {
				keyListener.onKeyClicked(2);
			} else if (isPointInView(x, y, keyButton3)) {
				keyListener.onKeyClicked(3);
			} else if (isPointInView(x, y, keyButton4)) {
				keyListener.onKeyClicked(4);
			} else if (isPointInView(x, y, keyButton5)) {
				keyListener.onKeyClicked(5);
			} else if (isPointInView(x, y, keyButton6)) {
				keyListener.onKeyClicked(6);
			} else if (isPointInView(x, y, keyButton7)) {
				keyListener.onKeyClicked(7);
			} else if (isPointInView(x, y, keyButton8)) {
				keyListener.onKeyClicked(8);
			} else if (isPointInView(x, y, keyButton9)) {
				keyListener.onKeyClicked(9);
			} else if (isPointInView(x, y, eraseButton)) {
				// The value passed is the same as KEY_ERASE.
				keyListener.onKeyClicked(10);
			}

			return false;
		}
	}

	/**
	 * Simple method for checking if given point fits in a view
	 * 
	 * @param x
	 * @param y
	 * @param view
	 * @return
	 */
	private boolean isPointInView(float x, float y, View view) {
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// Both edges are inclusive, so a point on a shared border hits the first matching key in
		// the order checked above.
		return (x >= viewX && x <= (viewX + view.getWidth())
				&& y >= viewY && y <= (viewY + view.getHeight()));
	}
}
