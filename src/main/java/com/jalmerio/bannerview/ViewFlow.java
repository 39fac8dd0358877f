package com.jalmerio.bannerview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Horizontal banner that shows one adapter item at a time. It moves to the next item every time
 * span once the timer is started, and to the next or previous item on a horizontal swipe; its
 * indicator follows. A tap reaches the item's own click listener.
 */
public class ViewFlow extends FrameLayout {
	private Adapter mAdapter;
	private int mCurrent;
	// The number of images, which the home screen sets as the side buffer: the indicator's dots.
	private int mSideBuffer;
	private CircleFlowIndicator mIndicator;
	private long timeSpan = 3000;
	private float downX;
	private boolean dragging;
	private int touchSlop;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			move(1);
			sendEmptyMessageDelayed(0, timeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	/**
	 * Shows the adapter's item at this position, reusing the item view shown before.
	 */
	public void setSelection(int position) {
		if (mAdapter.getCount() == 0) {
			return;
		}
		mCurrent = position;
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		View child = mAdapter.getView(position, old, this);
		if (child != old) {
			removeAllViews();
			addView(child);
		}
		if (mIndicator != null) {
			mIndicator.setCurrent((int) mAdapter.getItemId(position), mSideBuffer);
		}
	}

	public void startAutoFlowTimer() {
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, timeSpan);
	}

	private void move(int step) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count > 0) {
			setSelection(Math.floorMod(mCurrent + step, count));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeMessages(0);
	}

	/**
	 * A horizontal drag past the touch slop is taken from the item, so it ends as a swipe and not
	 * as a tap.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	/**
	 * On release a drag to the left shows the next item and one to the right the previous one; the
	 * timer, if running, counts its span again from here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) > touchSlop) {
			move(ev.getX() < downX ? 1 : -1);
			if (handler.hasMessages(0)) {
				startAutoFlowTimer();
			}
		}
		return true;
	}
}
