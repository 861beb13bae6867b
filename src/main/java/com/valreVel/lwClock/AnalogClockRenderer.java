/*
 * Draws the analog clock for the wallpaper by wrapping an AnalogClockView that is laid out off
 * screen and painted straight onto the wallpaper canvas. The service calls setSize for layout,
 * setTime and setAlarm to move the hands, and draw each frame. draw paints below an inset row
 * whose height setSize reads.
 */
package com.valreVel.lwClock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valreVel.util.ViewUtils;
import com.valreVel.widget.AnalogClockView;

public class AnalogClockRenderer implements ClockRenderer
{
	// state
    AnalogClockView clockView;
	Context context;
	/**
	 * Set to the offsets of the latest draw call; they start at -1 before any frame.
	 */
	float lastOffsetX = -1;
	float lastOffsetY = -1;
	/**
	 * Width and height start at 0, so the first setSize with a positive size always lays out the
	 * view.
	 */
	int width = 0;
	int height = 0;
	int topInset = 0;
	int bottomInset = 0;

	public AnalogClockRenderer(Context context) {
		this.context = context;
		clockView = new AnalogClockView(this.context);
		clockView.setDrawControls(false);
		clockView.setDrawGears(false);
		clockView.setSmoothHands(true);
		clockView.setAnimationMaxUnits(20);
	}

	float scratchX = 0f;
	float scratchY = 0f;
	
	@Override
	public boolean shouldDraw(float offsetX, float offsetY) {
		return true;
	}
	
	@Override
	public void draw(Canvas canvas, float offsetX, float offsetY) {
		// Clears to black, then shifts down by topInset so the clock sits below the row;
		// save/restore keeps that shift from leaking to later drawing on the same canvas.
		canvas.drawColor(Color.BLACK);
		canvas.save();
		canvas.translate(0, topInset);
		clockView.draw(canvas);
		canvas.restore();
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
	}

	@Override
	public void reset() {
	}

	@Override
	public void setSize(int w, int h) {
		// Insets are refreshed on every call, but the view is laid out again only when the size
		// changes. For example, 1080x1920 with a row of 150 and a margin of 50 gives a 1080x1720
		// clock.
		topInset = ViewUtils.getRowHeight(context);
		bottomInset = ViewUtils.getMarginSize(context);
		boolean changed = (width != w || height != h);
		if (changed) {
			width = w;
			height = h;
			clockView.layout(0, 0, width, height - topInset - bottomInset);
		}
	}

	@Override
	public void setTime(int hour, int minute, int second) {
		applyTime(hour, minute, second, false);
		
	}
	
	public void applyTime(int hour, int minute, int second, boolean animate) {
		if (clockView != null) {
			clockView.setTime(hour, minute, second, true);
		}
	}

	@Override
	public void setAlarm(int hour, int minute) {
		if (clockView != null) {
			clockView.setHourMinute(hour, minute);
		}
	}

	@Override
	public void toggleTheme() {
		if (clockView != null) { 
			// Any theme other than 0 becomes 0, so repeated taps cycle between themes 0 and 1.
			clockView.setTheme(clockView.getTheme() == 0 ? 1 : 0);
		}
	}
}
