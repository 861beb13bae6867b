/*
 * List counterpart of the framed base fragment: it wraps a list in a base layout with optional
 * header and footer slots, tiles a pattern background behind a transparent list, and stacks two
 * footer buttons vertically when their text overflows. Besides the alarm config it keeps the first
 * visible row in visibleIndex: onPause and onSaveInstanceState record it, onCreate reads it back
 * from saved state, and onViewCreated scrolls to it once and resets it to 0. When a new config is
 * saved, the adapter is invalidated so the rows redraw from it.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valreVel.alarmClock.AlarmDialogListeners.OnAlarmConfigListener;
import com.valreVel.graphics.PatternDrawable;
import com.valreVel.widget.DTButton;
import com.valreVel.widget.DTListView;

public class BaseDTListFragment extends android.support.v4.app.ListFragment implements OnAlarmConfigListener {

	protected AlarmConfig config = null;

	private int headerLayoutRes = -1;
	private int footerLayoutRes = -1;
	private View footerView = null;
	/**
	 * First visible row to restore; 0 means nothing to do, since the list already starts at the
	 * top.
	 */
	private int visibleIndex = 0;
	/**
	 * Two colors for subclasses, set in onCreate: black at alpha 68 of 255 fading to fully
	 * transparent.
	 */
	protected int[] gradientColors = new int[2];

	public long getArgumentId() {
		return getArguments().getLong("id");
	}

	public void setConfig(AlarmConfig config) {
		this.config = config;
	}

	// Restores or loads the alarm config and the list position when the fragment is created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getActivity().getApplicationContext();
		gradientColors[0] = Color.argb(68,0,0,0);
		gradientColors[1] = Color.argb(0,0,0,0);
		long id = getArgumentId();
		if (savedInstanceState != null) {
			// getInt yields 0 when the key was not saved, which onViewCreated treats as no
			// position.
			visibleIndex = savedInstanceState.getInt("VisibleIndex");
			config = (AlarmConfig)savedInstanceState.getSerializable("AlarmConfig");
		} else {
			// if we already have a config (such as default), use it
			// otherwise grab alarm using id, or use default
			if(config == null) {
				if(id >= 0) {
					config = AlarmStore.getAlarmById(context, id);
				} else {
					config = AlarmConfigUtils.createDefaultConfig(context);
				}
			}
		}
	}

	// Saves the list position and the alarm config into the instance state.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before the view exists there is no list to read, so only the config is saved.
		if(getView() != null && getListView() != null) {
			// Save the current list view scroll position
			outState.putInt("VisibleIndex", getListView().getFirstVisiblePosition());
		}
		outState.putSerializable("AlarmConfig", config);
	}

	protected void setHeaderLayout(int layoutId) {
		headerLayoutRes = layoutId;
	}

	protected void setFooterLayout(int layoutId) {
		footerLayoutRes = layoutId;
	}

	protected boolean isFooterWrapContent() {
		return false;
	}

	protected int getBackgroundResource() {
		return R.drawable.grey_list_view_background;
	}

	protected Drawable createBackgroundDrawable() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_cloth_sample, opts);
		return new PatternDrawable(backgroundBitmap);
	}

	protected Drawable getDividerDrawable() {
		return getResources().getDrawable(R.drawable.subtle_divider);
	}

	protected int getDividerHeight() {
		// Height in pixels for the fallback divider.
		return 2;
	}

	// Builds the view from the base list layout with optional header and footer.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.base_list_fragment, null);

		if(headerLayoutRes >= 0) {
			View headerView = inflater.inflate(headerLayoutRes, null);
			ViewGroup headerFrame =  (ViewGroup) baseView.findViewById(R.id.header_frame);
			headerFrame.addView(headerView);
			headerFrame.setVisibility(View.VISIBLE);
		} else {
			baseView.findViewById(R.id.header_frame).setVisibility(View.GONE);
		}
		if(footerView != null || footerLayoutRes >= 0) {
			View footer = footerView;
			if(footer == null)
				footer = inflater.inflate(footerLayoutRes, null);
			ViewGroup footerFrame =  (ViewGroup) baseView.findViewById(R.id.footer_frame);
			footerFrame.addView(footer);
			footerFrame.setVisibility(View.VISIBLE);
			if(isFooterWrapContent()) {
				ViewGroup.LayoutParams lp = footerFrame.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				footerFrame.setLayoutParams(lp);
			}
			DTButton positiveButton = (DTButton) footerFrame.findViewById(R.id.positive_button);
			DTButton negativeButton = (DTButton) footerFrame.findViewById(R.id.negative_button);

			if(positiveButton != null) {
				positiveButton.setSizeChangedListener(buttonSizeListener);
			}
			if(negativeButton != null) {
				negativeButton.setSizeChangedListener(buttonSizeListener);
			}

		} else {
			baseView.findViewById(R.id.footer_frame).setVisibility(View.GONE);
		}
		// The layout must give its list the platform list id so ListFragment finds it; it is also
		// cast to DTListView further down.
		ListView list = (ListView) baseView.findViewById(android.R.id.list);
		Drawable bgDrawable = null;
		try {
			bgDrawable = createBackgroundDrawable();
		} catch (OutOfMemoryError e) {
			Log.e("BaseDTListFragment", "out of memory loading background", e);
		}
		if(bgDrawable != null) {
			baseView.setBackgroundDrawable(bgDrawable);
			// The list and its cache color hint are made transparent so the pattern behind shows
			// through, also while scrolling.
			list.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			list.setCacheColorHint(Color.TRANSPARENT);
		} else {
			int bgResource = getBackgroundResource();
			if(bgResource > 0) {
				try {
					baseView.setBackgroundResource(bgResource);
					list.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					list.setCacheColorHint(Color.TRANSPARENT);
				} catch (OutOfMemoryError e) {
					Log.e("BaseDTListFragment", "out of memory setting background", e);
				}
			}
		}
		list.setDrawSelectorOnTop(false);
		list.setFastScrollEnabled(false);

		// A divider set by the layout is kept; the fallback and its height apply only when there
		// is none.
		if(list.getDivider() == null) {
			list.setDivider(getDividerDrawable());
			list.setDividerHeight(getDividerHeight());
		}

		((DTListView)list).setShadowVisibility(true, true);

		return baseView;
	}

	// Scrolls back to the remembered list position once the view exists.
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// Reset after use so the saved position is applied only once.
		if(visibleIndex != 0) {
			if(getListView() != null) {
				Log.d(null, "Visible Index is: " + visibleIndex);
				getListView().setSelection(visibleIndex);
				visibleIndex = 0;
			}
		}
	}

	// Remembers the current list position.
	@Override
	public void onPause() {
		super.onPause();
		if(getView() != null && getListView() != null) {
			// Recorded here as well as in onSaveInstanceState so a view rebuilt later while this
			// fragment instance lives returns to the same row.
			visibleIndex = getListView().getFirstVisiblePosition();
		}

	}

	@Override
	public void onAlarmConfigSaved(AlarmConfig config) {
		this.config = config;
		// Without a view there are no rows to refresh; the new config is still kept.
		if(getView() != null && getListView() != null) {
			ListAdapter listAdapter = getListAdapter();
			// Only BaseAdapter offers notifyDataSetInvalidated; other adapters are left alone.
			if(listAdapter instanceof BaseAdapter)
				((BaseAdapter)listAdapter).notifyDataSetInvalidated();
		}
	}

	// Stacks the positive and negative footer buttons vertically when the button asks for it.
	com.valreVel.widget.ViewHelpers.SizeChangedListener buttonSizeListener =
			new com.valreVel.widget.ViewHelpers.SizeChangedListener() {
		@Override
		public void onSizeChanged(View v, int w, int h,
				int oldw, int oldh) {
			// Same stacking rule as the framed fragment: each check that rules out stacking
			// detaches the listener, apart from the non-DTButton exit and the text-fits exit.
			if(!(v instanceof DTButton))
				return;
			DTButton button = (DTButton)v;
			ViewParent parent = v.getParent();
			if(!(parent instanceof LinearLayout)) {
				button.setSizeChangedListener(null);
				return;
			}
			LinearLayout buttonLayout = (LinearLayout)parent;
			if(buttonLayout.getOrientation() == LinearLayout.VERTICAL) {
				button.setSizeChangedListener(null);
				return;
			}
			DTButton positiveButton = (DTButton) buttonLayout.findViewById(R.id.positive_button);
			DTButton negativeButton = (DTButton) buttonLayout.findViewById(R.id.negative_button);
			if(positiveButton == null || positiveButton.getVisibility() != View.VISIBLE ||
					negativeButton == null || negativeButton.getVisibility() != View.VISIBLE) {
				button.setSizeChangedListener(null);
				return;
			}
			// Text that still fits leaves the listener attached for later resizes.
			if(!button.isTextOverflowing())
				return;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0;
			// Listeners go before the layout change so the resize it causes cannot re-enter; the
			// vertical check stops it in any case.
			positiveButton.setSizeChangedListener(null);
			positiveButton.setLayoutParams(lp);
			lp = (LinearLayout.LayoutParams)negativeButton.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0;
			lp.leftMargin = 0;
			negativeButton.setSizeChangedListener(null);
			negativeButton.setLayoutParams(lp);
			// Example: two side-by-side buttons sharing the row by weight; once one label
			// overflows, both become full width with weight 0 and the row turns into a column.
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
		}
	};
}
