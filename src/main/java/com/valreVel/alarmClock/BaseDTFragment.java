/*
 * Base fragment that frames a subclass's layouts inside a shared layout with header, content and
 * footer slots and keeps an alarm config across recreation. Subclasses call the set…Layout methods
 * before onCreateView runs; a slot left at -1 is hidden. onCreate restores the config from saved
 * state, keeps one handed in through setConfig, or loads it by the "id" argument, falling back to
 * a default. onCreateView also draws a pattern background and attaches a listener that stacks two
 * footer buttons vertically when their text no longer fits side by side.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.valreVel.alarmClock.AlarmDialogListeners.OnAlarmConfigListener;
import com.valreVel.graphics.PatternDrawable;
import com.valreVel.widget.DTButton;

public class BaseDTFragment extends android.support.v4.app.Fragment implements OnAlarmConfigListener {

	/**
	 * Written by setConfig, onCreate and onAlarmConfigSaved; saved under "AlarmConfig" so it
	 * survives recreation.
	 */
	protected AlarmConfig config = null;

	/**
	 * -1 marks an unused slot; onCreateView checks for values of 0 or more.
	 */
	private int headerLayoutRes = -1;
	private int contentLayoutRes = -1;
	private int footerLayoutRes = -1;
	/**
	 * When non-null this view is used as the footer in place of inflating footerLayoutRes.
	 */
	private View footerView = null;

	public long getArgumentId() {
		// A negative id makes onCreate use a default config instead of a stored alarm.
		return getArguments().getLong("id");
	}

	/**
	 * Called before onCreate with no saved state, this config is kept instead of one loaded by id.
	 */
	public void setConfig(AlarmConfig config) {
		this.config = config;
	}

	// Restores or loads the alarm config when the fragment is created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getActivity().getApplicationContext();
		long id = getArgumentId();
		if(savedInstanceState != null) {
			// Restore the config from the saved state.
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

	// Saves the alarm config into the instance state.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("AlarmConfig", config);
	}

	@Override
	public void onAlarmConfigSaved(AlarmConfig config) {
		this.config = config;
	}

	/**
	 * These setters take effect only if called before onCreateView inflates the frames.
	 */
	protected void setHeaderLayout(int layoutId) {
		headerLayoutRes = layoutId;
	}

	protected void setContentLayout(int layoutId) {
		contentLayoutRes = layoutId;
	}

	protected void setFooterLayout(int layoutId) {
		footerLayoutRes = layoutId;
	}

	/**
	 * Override to return true to size the footer frame to its content instead of the height set in
	 * the layout.
	 */
	protected boolean isFooterWrapContent() {
		return false;
	}

	protected int getBackgroundResource() {
		return R.drawable.grey_list_view_background;
	}

	/**
	 * Decoded as ARGB_8888 and tiled by PatternDrawable; onCreateView catches an OutOfMemoryError
	 * from here and falls back to getBackgroundResource.
	 */
	protected Drawable createBackgroundDrawable() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pattern_cloth_sample, opts);
		return new PatternDrawable(backgroundBitmap);
	}

	// Builds the view from the base layout with optional header, content and footer.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.base_fragment, null);

		if(headerLayoutRes >= 0) {
			View headerView = inflater.inflate(headerLayoutRes, null);
			ViewGroup headerFrame = (ViewGroup) baseView.findViewById(R.id.header_frame);
			headerFrame.addView(headerView);
			headerFrame.setVisibility(View.VISIBLE);
		} else {
			baseView.findViewById(R.id.header_frame).setVisibility(View.GONE);
		}
		if(contentLayoutRes >= 0) {
			View contentView = inflater.inflate(contentLayoutRes, null);
			ViewGroup contentFrame = (ViewGroup) baseView.findViewById(R.id.content_frame);
			contentFrame.addView(contentView);
			contentFrame.setVisibility(View.VISIBLE);
		} else {
			baseView.findViewById(R.id.content_frame).setVisibility(View.GONE);
		}
		// footerView takes precedence; footerLayoutRes is inflated only when it is null.
		if(footerView != null || footerLayoutRes >= 0) {
			View footer = footerView;
			if(footer == null)
				footer = inflater.inflate(footerLayoutRes, null);
			ViewGroup footerFrame = (ViewGroup) baseView.findViewById(R.id.footer_frame);
			footerFrame.addView(footer);
			footerFrame.setVisibility(View.VISIBLE);
			if(isFooterWrapContent()) {
				ViewGroup.LayoutParams lp = footerFrame.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				footerFrame.setLayoutParams(lp);
			}

			// Either button may be absent from the footer layout; only the ones found get the
			// listener.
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


		Drawable bgDrawable = null;
		try {
			bgDrawable = createBackgroundDrawable();
		} catch (OutOfMemoryError e) {
			Log.e("BaseDTFragment", "out of memory loading background", e);
		}
		if(bgDrawable != null) {
			baseView.setBackgroundDrawable(bgDrawable);
		} else {
			int bgResource = getBackgroundResource();
			// A result of 0 or less leaves the view without a background.
			if(bgResource > 0) {
				try {
					baseView.setBackgroundResource(bgResource);
				} catch (OutOfMemoryError e) {
					Log.e("BaseDTFragment", "out of memory setting background", e);
				}
			}
		}

		return baseView;
	}

	// Stacks the positive and negative footer buttons vertically when the button asks for it.
	com.valreVel.widget.ViewHelpers.SizeChangedListener buttonSizeListener =
			new com.valreVel.widget.ViewHelpers.SizeChangedListener() {
		@Override
		public void onSizeChanged(View v, int w, int h,
				int oldw, int oldh) {
			// Every exit that cannot stack the buttons detaches the listener so it stops firing.
			// Only the isTextOverflowing exit keeps it attached.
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
			// Stacking needs both buttons present and shown; otherwise the listener is dropped.
			if(positiveButton == null || positiveButton.getVisibility() != View.VISIBLE ||
					negativeButton == null || negativeButton.getVisibility() != View.VISIBLE) {
				button.setSizeChangedListener(null);
				return;
			}
			// While the text fits, the listener stays attached so a later resize can still trigger
			// stacking.
			if(!button.isTextOverflowing())
				return;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0;
			// Listeners are removed before the layout changes so the resize it causes does not run
			// this again; after the switch the vertical check would stop it too.
			positiveButton.setSizeChangedListener(null);
			positiveButton.setLayoutParams(lp);
			lp = (LinearLayout.LayoutParams)negativeButton.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0;
			// Clears the margin that spaced the buttons side by side, so both line up in the
			// column.
			lp.leftMargin = 0;
			negativeButton.setSizeChangedListener(null);
			negativeButton.setLayoutParams(lp);
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
		}
	};
}
