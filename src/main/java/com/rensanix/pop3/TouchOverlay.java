/*
 * Turns touches on the game view into key presses for the game through SDLActivity.onNativeKeyDown
 * and onNativeKeyUp. A first finger on the left half becomes the stick: press records where it
 * landed and shows the Knob there, steer turns each later move into held W, A, S and D keys, and
 * release lets them all go. A finger on the right half takes the first free Pad whose circle it
 * lands in. mHeld, Pad.pointer and mStick track every held key, so each key-down gets exactly one
 * key-up, and releaseAll clears them all on a cancel or when a controller connects.
 */
package com.rensanix.pop3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.libsdl.app.SDLActivity;

/**
 * Touch controls over the game surface. The left half steers with a floating knob that sends
 * W, A, S and D; the right half holds round buttons that send one key each. The game reads them
 * as keyboard input through SDL.
 */
class TouchOverlay extends View {

	/** A round button; the centre is given in dp from the right edge and the bottom (or top). */
	private static final class Pad {
		final String label;
		final int key;
		/**
		 * These values are in dp, and centreX and centreY turn them into pixels on every use, so
		 * the buttons follow the view's current size.
		 */
		final float right, fromEdge, radius;
		final boolean top;
		/** The pointer id holding this button, or -1. */
		int pointer = -1;

		Pad(String label, int key, float right, float fromEdge, float radius, boolean top) {
			this.label = label;
			this.key = key;
			this.right = right;
			this.fromEdge = fromEdge;
			this.radius = radius;
			this.top = top;
		}
	}

	/** Direction keys in the order up, left, down, right. */
	private static final int[] DIRECTIONS = {
			KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D};
	/** Knob size and the drag below which no direction is pressed, in dp. */
	private static final float KNOB = 120, DEAD_ZONE = 14;
	/** sin(22.5 degrees): a direction counts within 67.5 degrees of its axis, so diagonals press two. */
	private static final float AXIS = 0.383f;

	/**
	 * Pads are tried in this order, so where two circles overlap the earlier pad takes the touch.
	 */
	private final Pad[] mPads = {
			new Pad("JUMP", KeyEvent.KEYCODE_SPACE, 80, 80, 44, false),
			new Pad("ATTACK", KeyEvent.KEYCODE_CTRL_LEFT, 185, 65, 38, false),
			new Pad("ACTION", KeyEvent.KEYCODE_SHIFT_LEFT, 80, 185, 38, false),
			new Pad("MENU", KeyEvent.KEYCODE_ESCAPE, 44, 44, 24, true),
	};
	/**
	 * mHeld[i] is true while DIRECTIONS[i] is down.
	 */
	private final boolean[] mHeld = new boolean[DIRECTIONS.length];
	private final Knob mKnob;
	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * True while a controller is connected; onTouchEvent and onDraw then do nothing.
	 */
	private boolean mController;
	/** The pointer id steering the knob, or -1, and where it landed. */
	private int mStick = -1;
	private float mStickX, mStickY;

	TouchOverlay(Context ctx) {
		super(ctx);
		mKnob = new Knob(ctx);
		mEdge.setStyle(Paint.Style.STROKE);
		mText.setTypeface(Ui.SERIF_BOLD);
		mText.setTextAlign(Paint.Align.CENTER);
		mText.setLetterSpacing(0.1f);
	}

	/** The floating knob; the caller adds it above the overlay. */
	View knob() {
		return mKnob;
	}

	/** With a controller the touch controls step aside: nothing is drawn, sent or taken. */
	void setControllerConnected(boolean connected) {
		// The release comes before the flag is set, so key-ups go out for whatever is held; later
		// touch events would be ignored.
		if (connected) releaseAll();
		mController = connected;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning false lets the touch go on to the views below.
		if (mController) return false;
		int index = e.getActionIndex();
		int id = e.getPointerId(index);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				press(id, e.getX(index), e.getY(index));
				break;
			case MotionEvent.ACTION_MOVE:
				// On a move only the stick finger is followed. A held pad stays held wherever its
				// finger goes, until that finger lifts.
				for (int i = 0; i < e.getPointerCount(); i++) {
					if (e.getPointerId(i) == mStick) steer(e.getX(i), e.getY(i));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// The lifted pointer may be the stick, a pad or neither, and release handles each
				// case.
				release(id);
				break;
			case MotionEvent.ACTION_CANCEL:
				releaseAll();
				break;
		}
		return true;
	}

	private void press(int id, float x, float y) {
		// The left half belongs to the stick. Only one finger steers at a time, and a second
		// finger there is ignored.
		if (x < getWidth() / 2f) {
			if (mStick != -1) return;
			mStick = id;
			mStickX = x;
			mStickY = y;
			// The knob is sized and centred on the touch. At mdpi, a touch at x 100 puts its left
			// edge at 100 - 60 = 40.
			int size = Ui.dp(getContext(), KNOB);
			ViewGroup.LayoutParams lp = mKnob.getLayoutParams();
			lp.width = size;
			lp.height = size;
			mKnob.setLayoutParams(lp);
			mKnob.setX(x - size / 2f);
			mKnob.setY(y - size / 2f);
			// The thumb starts centred, and no direction is pressed until the first move.
			mKnob.moveThumb(0, 0);
			mKnob.setVisibility(VISIBLE);
			return;
		}
		for (Pad p : mPads) {
			float dx = x - centreX(p), dy = y - centreY(p);
			// A pad already held by another finger is skipped, and a touch that hits no pad does
			// nothing.
			if (p.pointer == -1 && Math.hypot(dx, dy) <= Ui.dp(getContext(), p.radius)) {
				p.pointer = id;
				SDLActivity.onNativeKeyDown(p.key);
				invalidate();
				return;
			}
		}
	}

	/** Presses the directions the finger points to from where it landed, and releases the rest. */
	private void steer(float x, float y) {
		// Worked example at mdpi: landing at 100,200 and moving to 70,170 gives dx = dy = -30 and
		// a dist of about 42.4, which is past the 14 dp dead zone. -dist * AXIS is about -16.2, so
		// up and left (W and A) are held, while down and right are not.
		float dx = x - mStickX, dy = y - mStickY;
		float dist = (float) Math.hypot(dx, dy);
		boolean moved = dist > Ui.dp(getContext(), DEAD_ZONE);
		hold(0, moved && dy < -dist * AXIS);
		hold(1, moved && dx < -dist * AXIS);
		hold(2, moved && dy > dist * AXIS);
		hold(3, moved && dx > dist * AXIS);
		mKnob.moveThumb(dx, dy);
	}

	private void hold(int direction, boolean down) {
		// A key event goes out only when the state changes, so repeated moves in one direction
		// send a single key-down.
		if (mHeld[direction] == down) return;
		mHeld[direction] = down;
		if (down) SDLActivity.onNativeKeyDown(DIRECTIONS[direction]);
		else SDLActivity.onNativeKeyUp(DIRECTIONS[direction]);
	}

	private void release(int id) {
		// -1 marks no pointer; releaseAll passes it for a free stick or a free pad.
		if (id == -1) return;
		if (id == mStick) {
			// All four directions go up before the stick is freed, so no key stays held after the
			// finger lifts.
			for (int d = 0; d < DIRECTIONS.length; d++) hold(d, false);
			mStick = -1;
			mKnob.setVisibility(GONE);
		}
		for (Pad p : mPads) {
			if (p.pointer == id) {
				p.pointer = -1;
				SDLActivity.onNativeKeyUp(p.key);
				invalidate();
			}
		}
	}

	private void releaseAll() {
		// When no finger steers, release(mStick) receives -1 and returns at once.
		release(mStick);
		for (Pad p : mPads) release(p.pointer);
	}

	private float centreX(Pad p) {
		return getWidth() - Ui.dp(getContext(), p.right);
	}

	private float centreY(Pad p) {
		int edge = Ui.dp(getContext(), p.fromEdge);
		// Top pads measure from the top edge and the rest from the bottom. On a 470 by 320 dp
		// view, Jump at 80 dp centres at 390,240.
		return p.top ? edge : getHeight() - edge;
	}

	@Override
	protected void onDraw(Canvas c) {
		if (mController) return;
		float dp = getResources().getDisplayMetrics().density;
		for (Pad p : mPads) {
			float x = centreX(p), y = centreY(p), r = p.radius * dp;
			// Pressed buttons are lit red, as Ui.MenuButton does.
			boolean lit = p.pointer != -1;
			mFill.setColor(lit ? Color.argb(200, 0x96, 0x14, 0x12) : Color.argb(140, 0x16, 0x18, 0x1c));
			c.drawCircle(x, y, r, mFill);
			mEdge.setStrokeWidth(Math.max(1f, dp * 1.3f));
			mEdge.setColor(lit ? Ui.STEEL_LIGHT : Ui.STEEL);
			c.drawCircle(x, y, r, mEdge);
			mEdge.setStrokeWidth(Math.max(1f, dp * 0.6f));
			mEdge.setColor(Color.argb(110, 0xb0, 0xb6, 0xc2));
			c.drawCircle(x, y, r - 3.5f * dp, mEdge);
			mFill.setColor(lit ? Color.rgb(0xfa, 0xec, 0xe8) : Ui.EMBER);
			Ui.diamond(c, x, y - r * 0.5f, r * 0.12f, mFill);
			// The top button is small, so its label is drawn larger relative to its radius.
			mText.setTextSize(r * (p.top ? 0.45f : 0.32f));
			mText.setColor(lit ? Color.rgb(255, 246, 244) : Color.rgb(226, 230, 238));
			// descent plus ascent is negative, so subtracting half of it lowers the baseline and
			// centres the text vertically on y.
			c.drawText(p.label, x,
					y - (mText.descent() + mText.ascent()) / 2f, mText);
		}
	}

	/** A steel ring with a thumb that follows the steering finger. */
	private static final class Knob extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float mThumbX, mThumbY;

		Knob(Context ctx) {
			super(ctx);
		}

		/** Moves the thumb by the drag, kept within the ring. */
		void moveThumb(float dx, float dy) {
			// The thumb travels at most 0.3 of the knob's size from the centre. A 50 dp drag
			// against a 36 dp limit is scaled by 0.72.
			float max = Ui.dp(getContext(), KNOB) * 0.3f;
			float dist = (float) Math.hypot(dx, dy);
			float scale = dist > max ? max / dist : 1f;
			mThumbX = dx * scale;
			mThumbY = dy * scale;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas c) {
			// Everything is drawn relative to the view's own size, which press sets from KNOB.
			float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
			float dp = getResources().getDisplayMetrics().density;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(110, 0x16, 0x18, 0x1c));
			c.drawCircle(cx, cy, r - dp, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Math.max(1f, dp * 1.3f));
			mPaint.setColor(Ui.STEEL);
			c.drawCircle(cx, cy, r - dp, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(200, 0x40, 0x44, 0x4e));
			c.drawCircle(cx + mThumbX, cy + mThumbY, r * 0.4f, mPaint);
			mPaint.setColor(Ui.EMBER);
			Ui.diamond(c, cx + mThumbX, cy + mThumbY, r * 0.12f, mPaint);
		}
	}
}
