/*
 * Replaces and paints the edge-effect drawables of scrolling widgets. setOverscrollDrawables picks
 * the widget class that declares the edge-effect fields and, through setEdgeGlowDrawables,
 * overwrites the private mEdge and mGlow drawables by reflection. drawOverscroll and its helpers
 * paint top and bottom drawables on a Canvas for an AbsListView, sliding them by how far the first
 * or last child lies past the list edge.
 */
package com.valreVel.util;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.reflect.Field;

public final class WidgetUtils {

	/**
	 * clazz must declare glowName itself, since getDeclaredField ignores inherited fields; a
	 * missing field or a null edge-effect object ends in the catch and returns false.
	 */
	private static boolean setEdgeGlowDrawables(View view, Class clazz, String glowName, 
		Drawable edge, Drawable glow) {
		boolean sucessful = true;
		try {
			// set drawables via super-classes
			Field edgeField;
			Field glowField;
			Field origFieldEdge;
			Field origFieldGlow;
			Object origObj;
			Class origClass;

			origFieldEdge = clazz.getDeclaredField(glowName);
			origFieldEdge.setAccessible(true);
			origObj = origFieldEdge.get(view);
			origClass = origObj.getClass();
			edgeField = origClass.getDeclaredField("mEdge");
			edgeField.setAccessible(true);
			glowField = origClass.getDeclaredField("mGlow");
			glowField.setAccessible(true);
			edgeField.set(origObj, edge);
			glowField.set(origObj, glow);
		}
		catch (Exception e) {
			Log.e("WidgetUtils", "setEdgeGlowDrawables error");
			sucessful = false;
		}
		return sucessful;
	}

	public static void setOverscrollDrawables(View view, 
		Drawable top, Drawable topGlow, Drawable bottom, Drawable bottomGlow) {
		Class superClass;
		// The declaring widget class is passed instead of view.getClass(), so subclasses still
		// resolve the private fields; horizontal views reuse top and bottom for left and right.
		boolean vertical = true;
		if (view instanceof AbsListView) {
			superClass = android.widget.AbsListView.class;
		}
		else if (view instanceof ScrollView) {
			superClass = android.widget.ScrollView.class;
		}
		else if (view instanceof HorizontalScrollView) {
			superClass = android.widget.HorizontalScrollView.class;
			vertical = false;
		}
		else {
			Log.e("WidgetUtils", "setOverscrollDrawables doesn't support " + 
				view.getClass().getName());
			return;
		}
		if (vertical) {
			setEdgeGlowDrawables(view, superClass, "mEdgeGlowTop", top, topGlow);
			setEdgeGlowDrawables(view, superClass, "mEdgeGlowBottom", bottom, bottomGlow);
		}
		else {
			setEdgeGlowDrawables(view, superClass, "mEdgeGlowLeft", top, topGlow);
			setEdgeGlowDrawables(view, superClass, "mEdgeGlowRight", bottom, bottomGlow);
		}
	}


  	public static void drawTopOverscroll(AbsListView view, Canvas canvas, 
  		Drawable overscrollTop, boolean alwaysDrawOverscroll) {
		View child = view.getChildAt(0);
		if (child != null) {
			int desiredTranslate = 0;
			int overscroll = 0;
			int overscrollHeight = overscrollTop.getIntrinsicHeight();
			boolean topIsVisible = (view.getFirstVisiblePosition() == 0);
			// overscroll is how far the first child sits above the top; a 20-pixel drawable with a
			// child top of -5 gives overscroll 5 and a shift of -15, showing 5 pixels.
			if (topIsVisible && !alwaysDrawOverscroll) {
				overscroll = child.getTop() * -1;	
				if (overscroll < overscrollHeight) {
					desiredTranslate = overscroll - overscrollHeight;
				}
			}

			if (view.getFirstVisiblePosition() > 0 || overscroll != 0 || alwaysDrawOverscroll) {
				if (desiredTranslate != 0) {
					canvas.save();
					canvas.translate(0, desiredTranslate);
				}
				overscrollTop.setBounds(0, 0, view.getWidth(), overscrollHeight);
				overscrollTop.draw(canvas);
				if (desiredTranslate != 0) {
					canvas.restore();
				}
			}
		}
	}

  	public static void drawBottomOverscroll(AbsListView view, Canvas canvas,
  		Drawable overscrollBottom,  boolean alwaysDrawOverscroll){
		// An empty list draws nothing.
		int count = view.getCount();
		if (count == 0) {
			return;
		}
  		
		int lastVisiblePos = view.getLastVisiblePosition();
		if (lastVisiblePos+1 == count) {
			// getChildAt takes an index among the visible children, hence the offset by the first
			// visible position.
			View child = view.getChildAt(view.getLastVisiblePosition()-view.getFirstVisiblePosition());
			if (child != null) {
				int childVisibleBottom = child.getBottom();
				int listVisibleBottom = view.getHeight();
				// A 20-pixel drawable with the last child 10 pixels below a 500-pixel list gets
				// bounds 490 to 510, showing 10 pixels; alwaysDrawOverscroll keeps it fully
				// inside.
				if (childVisibleBottom > listVisibleBottom) {
					int overscrollHeight = overscrollBottom.getIntrinsicHeight();
					int overscrollBottomDist = childVisibleBottom-listVisibleBottom;
					int overscroll = 0;
					if (overscrollBottomDist < overscrollHeight) {
						overscroll = overscrollHeight-overscrollBottomDist;
					}
					if (alwaysDrawOverscroll) overscroll = 0;
					overscrollBottom.setBounds(0, listVisibleBottom-overscrollHeight+overscroll, 
						view.getWidth(), listVisibleBottom+overscroll);
					overscrollBottom.draw(canvas);
				}
			}
		}
		else if (count > lastVisiblePos+1) {
			// Items remain below the visible ones, so the drawable is drawn at full height.
			int overscrollHeight = overscrollBottom.getIntrinsicHeight();
			overscrollBottom.setBounds(0, view.getHeight()-overscrollHeight, 
				view.getWidth(), view.getHeight());
			overscrollBottom.draw(canvas);
		}
    }

	/**
	 * Null drawables skip their edge; the two booleans become each helper's alwaysDrawOverscroll.
	 */
	public static void drawOverscroll(AbsListView view, Canvas canvas,
		Drawable overscrollTop, Drawable overscrollBottom, boolean topIdentical, 
		boolean bottomIdentical) {
		if (overscrollTop != null) {
			drawTopOverscroll(view, canvas, overscrollTop, topIdentical);
		}
		if (overscrollBottom != null) {
			drawBottomOverscroll(view, canvas, overscrollBottom, bottomIdentical);
		}
	}
}
