/*
 * Shows the theme choice as a dialog of rows, each with a colour swatch, a radio button and an
 * optional label, built by the inner adapter from the entry values. When the dialog builder is
 * prepared, the entry values are filtered for the current edition and copied into themeValues, and
 * the stored "theme" string decides which row is checked. Clicking a row or its radio button
 * writes the chosen value straight to the default shared preferences under "theme", calls the
 * change listener and dismisses the dialog. isClassicTheme decides both which entries remain and
 * how row positions map to swatch colours and labels.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ThemesListPreference extends ListPreference{
	private Context context;
	private LayoutInflater inflater;
	private ThemeAdapter adapter;
	private SharedPreferences prefs;
	/**
	 * Created once in the constructor and reused for every commit made by the row click handlers.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Null until onPrepareDialogBuilder fills it; the adapter reads it for its count and for each
	 * row, so it is only usable once the dialog is being built.
	 */
	private CharSequence[] themeValues;
	/**
	 * Both colours are resolved once from theme attributes in the constructor, not on each
	 * getView.
	 */
	private int titleColor;
	private int summaryColor;

	public ThemesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		this.inflater = LayoutInflater.from(context);

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.prefsEditor = this.prefs.edit();
		this.titleColor = ThemeUtils.getColorFromAttr(context, R.attr.color_text_preference_title);
		this.summaryColor = ThemeUtils.getColorFromAttr(context, R.attr.color_text_preference_summary);
	}

	private class ThemeAdapter extends BaseAdapter {

		private String selectedTheme;
		/**
		 * Keyed by row position and refreshed on every getView, so it holds the most recently
		 * bound radio button for each row that has been shown.
		 */
		private HashMap<Integer, RadioButton> radioButtons;
		private Context context;

		public ThemeAdapter(Context context, String selectedTheme) {
			this.context = context;
			this.selectedTheme = selectedTheme;
			this.radioButtons = new HashMap<Integer, RadioButton>();
		}

		@Override
		public int getCount() {
			return ThemesListPreference.this.themeValues.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh = null;
			if (view == null) {
				view = ThemesListPreference.this.inflater.inflate(R.layout.theme_choice_item, parent, false);
				vh = new ViewHolder();
				vh.icon = view.findViewById(R.id.imageThemeIcon);
				vh.radio = view.findViewById(R.id.radioThemeChoice);
				vh.label = view.findViewById(R.id.text);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			final String themeName = ThemesListPreference.this.themeValues[position].toString();

			vh.radio.setId(position);

			radioButtons .put(position, vh.radio);

			// When no theme is stored, this code leaves the radio's checked state untouched.
			if (!TextUtils.isEmpty(selectedTheme)) {
				if (selectedTheme.equals(themeName)) {
					vh.radio.setChecked(true);
				} else {
					vh.radio.setChecked(false);
				}
			}

			vh.radio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String theme = ThemesListPreference.this.themeValues[position].toString();
					ThemesListPreference.this.prefsEditor.putString("theme", theme);
					ThemesListPreference.this.prefsEditor.commit();
					// Only rows that getView has already bound are in the map, so the visible
					// radios end up with exactly the clicked one checked.
					for (Map.Entry<Integer, RadioButton> rb : radioButtons.entrySet()) {
						int pos = rb.getKey();
						RadioButton b = rb.getValue();
						b.setChecked(pos == position);
					}
					// The value is already committed above, so the listener's boolean result does
					// not change what was stored.
					callChangeListener(theme);
					ThemesListPreference.this.getDialog().dismiss();
				}
			});

			// In the classic set, row 0 is the auto entry: its swatch is brown in night mode,
			// otherwise the colour of the current theme, e.g. "orange" gives index 4 and so
			// color_orange_1.
			if (isClassicTheme(this.context) && position == 0) {
				vh.icon.setImageResource(ThemeUtils.isNightModeActive(this.context) ? R.color.color_brown_7 : getThemeColor(getThemeIndex(context)));
			} else {
				vh.icon.setImageResource(getThemeColor(position));
			}

			// Labels appear only in the classic set, where row 0 is auto and row 1 is night mode;
			// every other row gets an empty label.
			if (position == 1 && isClassicTheme(ThemesListPreference.this.context)) {
				vh.label.setText(context.getString(R.string.night_mode));
			} else if (position == 0 && isClassicTheme(ThemesListPreference.this.context)) {
				vh.label.setText(context.getString(R.string.auto));
			} else {
				vh.label.setText("");
			}

			// A click anywhere on the row saves the same value but skips the radio update, since
			// the dialog closes straight away.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String theme = ThemesListPreference.this.themeValues[position].toString();
					ThemesListPreference.this.prefsEditor.putString("theme", theme);
					ThemesListPreference.this.prefsEditor.commit();
					callChangeListener(theme);
					ThemesListPreference.this.getDialog().dismiss();
				}
			});

			// The tag is set on every bind, so a recycled view always carries the holder that the
			// else branch above reads back.
			view.setTag(vh);

			return view;
		}
	}

	private static class ViewHolder {
		ImageView icon;
		RadioButton radio;
		TextView label;
	}

	/**
	 * In the classic set, positions 1 to 5 map to swatch colours and any other position gives 0.
	 * Otherwise the position indexes a four-colour array directly, so it has to be between 0 and
	 * 3.
	 */
	private int getThemeColor(int position) {
		int color = 0;
		if (isClassicTheme(this.context)) {
			switch (position) {
			case 1:
				color = R.color.color_brown_7;
				break;
			case 2:
				color = R.color.color_blue_15;
				break;
			case 3:
				color = R.color.color_blue_14;
				break;
			case 4:
				color = R.color.color_orange_1;
				break;
			case 5:
				color = R.color.color_red_2;
				break;
			default:
				break;
			}
		} else {
			int[] colors = { R.color.color_blue_15,
					R.color.color_blue_14, R.color.color_orange_1,
					R.color.color_red_2 };
			color = colors[position];
		}
		return color;
	}

	// Without the full theme set, the dark and auto entries are left out.
	private void filterThemeEntries() {
		// Works on a copy of the entry values, so the filtering loop does not read the array it is
		// replacing.
		CharSequence[] values = Arrays.copyOf(getEntryValues(),
				getEntryValues().length);

		// The classic set keeps every entry.
		if (!isClassicTheme(this.context)) {
			ArrayList<CharSequence> newValues = new ArrayList<CharSequence>();
			for (CharSequence value : values) {
				if (!context.getString(R.string.theme_dark).equals(value)) {
					if (!context.getString(R.string.theme_auto).equals(value)) {
						newValues.add(value);
					}
				}
			}
			// Replaces the preference's own entry values, so a later call finds nothing left to
			// remove.
			setEntryValues(newValues.toArray(new CharSequence[newValues.size()]));
		}
	}

	/**
	 * True only when none of the six edition checks is true.
	 */
	public static boolean isClassicTheme(Context context) {
		return !MSDictApp.isPartnerEdition(context) && !MSDictApp.isPublisherEdition(context) && !MSDictApp.isLicensedEdition(context) && !MSDictApp.isCobrandedEdition(context) && !MSDictApp.isCustomEdition(context) && !MSDictApp.isWhiteLabelEdition(context);
	}

	// Maps the current color theme name to its entry position, -1 if unknown.
	private static int getThemeIndex(Context ctx) {
		// The positions returned match the classic cases in getThemeColor, so a known name
		// resolves to its swatch colour.
		int pos = -1;
		String theme = ThemeUtils.getColorThemeName(ctx);
		switch (theme) {
		case "blue-dark":
			pos = 2;
			break;
		case "blue-light":
			pos = 3;
			break;
		case "orange":
			pos = 4;
			break;
		case "red":
			pos = 5;
			break;
		default:
			break;
		}
		return pos;
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		TextView titleTextView = v.findViewById(android.R.id.title);
		TextView summaryTextView = v.findViewById(android.R.id.summary);
		// A disabled preference draws both texts in the shared disabled colour instead of the
		// colours resolved in the constructor.
		titleTextView.setTextColor(this.isEnabled() ? this.titleColor : ThemeUtils.getDisabledTextColor(getContext()));
		summaryTextView.setTextColor(this.isEnabled() ? this.summaryColor : ThemeUtils.getDisabledTextColor(getContext()));
		return v;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Filtering has to run before the copy below, so that the adapter's count and positions
		// match the filtered list.
		filterThemeEntries();

		this.themeValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);

		// Read directly rather than from the preference's value; null when nothing is stored, in
		// which case the adapter sets no checks.
		String themeName = PreferenceManager.getDefaultSharedPreferences(this.context).getString("theme", null);

		this.adapter = new ThemeAdapter(this.context, themeName);

		// The listener is empty because each row and radio installs its own click handler in
		// getView.
		builder.setAdapter(this.adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// With no positive button, the dialog closes through a row click or by being cancelled.
		builder.setPositiveButton(null, null);
	}
}
