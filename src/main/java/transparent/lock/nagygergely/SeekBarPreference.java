/*
 * Adds a SeekBar under the standard preference row and keeps the bar's position as the
 * preference's int value. Each progress change that differs from the stored number and passes the
 * change listener is persisted at once. The row is then refreshed, so the summary is redrawn from
 * the stored value.
 */
package transparent.lock.nagygergely;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference that shows a SeekBar below its title and persists its position as an int, from 0
 * to android:max. "delay" uses it for whole seconds.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private final int max;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads max from the Android attribute namespace, or 10 when it is absent, so the bar runs
		// from 0 to max.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 10);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(max);
		// Starts at the stored value, or 0 when nothing is persisted; the listener is attached
		// only afterwards, so this call stores nothing.
		bar.setProgress(getPersistedInt(0));
		bar.setOnSeekBarChangeListener(this);
		layout.addView(bar);
		return layout;
	}

	@Override
	public CharSequence getSummary() {
		// Formats the stored seconds into delay_summary; for example, 3 gives "3 s" in the
		// settings test.
		return getContext().getString(R.string.delay_summary, getPersistedInt(0));
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Unchanged values cause no write or redraw, and a change listener that returns false
		// vetoes the change.
		if (progress != getPersistedInt(0) && callChangeListener(progress)) {
			persistInt(progress);
			notifyChanged();
		}
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// On first use the XML default is written; after that, the stored value stays and is read
		// on demand.
		if (!restore)
			persistInt((Integer) defaultValue);
	}
}
