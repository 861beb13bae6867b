/*
 * The contract the wallpaper service drives: it sizes the renderer, feeds it time and alarm, asks
 * shouldDraw, then draws each frame.
 */
package com.valreVel.lwClock;

import android.graphics.Canvas;

public abstract interface ClockRenderer {
	abstract void reset();
	abstract void setSize(int w, int h);
	abstract void setTime(int hour, int minute, int second);
	abstract void draw(Canvas canvas, float offsetX, float offsetY);
	abstract boolean shouldDraw(float offsetX, float offsetY);
	abstract void toggleTheme();
	abstract void setAlarm(int hour, int minute);
}
