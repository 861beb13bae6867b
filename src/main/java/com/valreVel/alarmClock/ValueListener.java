/*
 * Callbacks for a chosen item index and an on/off toggle.
 */
package com.valreVel.alarmClock;

public interface ValueListener {
	public void onSelected(int index);
	public void onToggled(boolean isChecked);
}
