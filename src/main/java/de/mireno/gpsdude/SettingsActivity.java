/*
 * Shows the app's settings either as one combined preference screen or as two-pane header
 * fragments, choosing by API level and screen size. setContentView wraps the preference layout in
 * a layout that has a toolbar, and onCreate then titles that toolbar, which works because
 * PreferenceActivity's onCreate calls setContentView. In single-pane mode onPostCreate fills the
 * screen from both preference resources. In two-pane mode onBuildHeaders supplies headers instead,
 * and isValidFragment accepts only the two nested fragments. One shared listener writes each bound
 * preference's value into its summary and enables the directory entry that matches the chosen
 * storage type.
 */
package de.mireno.gpsdude;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class SettingsActivity extends PreferenceActivity
{
    /**
     * Static so that the static bind helpers and both nested fragments share this one instance;
     * returning true lets every change be stored.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();
            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference)preference;
                // findIndexOfValue gives -1 when no entry has this value, for example the empty
                // default used on first run, and the summary is then cleared instead of indexing
                // the entries array.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            }
            else
            {
                // Non-list preferences show the raw text; for the int-backed zoom preference the
                // value is an Integer and toString turns 18 into "18".
                preference.setSummary(stringValue);
            }
            if (preference.getKey().equals("storage_type"))
            {
                PreferenceManager manager = preference.getPreferenceManager();
                // Value "0" enables only storage_dir and "1" only storage_osmd_dir; any other
                // value disables both. Both keys live in the same resource as storage_type, so
                // this manager can find them in either layout.
                manager.findPreference("storage_dir").setEnabled(stringValue.equals("0"));
                manager.findPreference("storage_osmd_dir").setEnabled(stringValue.equals("1"));
            }
            return true;
        }
    };
    /**
     * Assigned in setContentView from the wrapping layout and read in onCreate.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // toolbar is already set here because super.onCreate has run setContentView.
        toolbar.setTitle(getTitle());
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against a temporary LinearLayout with attachToRoot false resolves the root's
        // layout params without adding it anywhere; super.setContentView attaches it below.
        ViewGroup contentView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.activity_settings, new LinearLayout(this), false);

        toolbar = (Toolbar)contentView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The toolbar's navigation button just closes this screen; the Up menu item below
                // navigates to the parent instead.
                finish();
            }
        });

        // Add the user supplied layout into a holder
        ViewGroup holder = (ViewGroup)contentView.findViewById(R.id.content_wrapper);
        // The framework's own preference layout goes into content_wrapper, so the list appears
        // beneath the toolbar.
        LayoutInflater.from(this).inflate(layoutResID, holder, true);

        super.setContentView(contentView);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        // The framework's view is returned unchanged, null included.
        final View v = super.onCreateView(name, context, attrs);
        if (v == null)
            return null;

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up returns to the parent activity declared for this one; all other items are
                // left to the framework.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Runs once onCreate has finished, so the content view and toolbar already exist when
        // preferences are added.
        setupPreferences();
    }

    @SuppressWarnings("deprecation")
    private void setupPreferences()
    {
        // In two-pane mode nothing is added here; the fragments named by the headers build their
        // own screens.
        if (isSinglePane(this))
        {
            // In single-pane mode, add all preferences to one screen
            addPreferencesFromResource(R.xml.pref_general);

            // The category is added to the root screen and stays empty; it only acts as a heading
            // above the advanced entries appended after it.
            PreferenceCategory mCat = new PreferenceCategory(this);
            mCat.setTitle(R.string.pref_header_advanced);
            getPreferenceScreen().addPreference(mCat);
            addPreferencesFromResource(R.xml.pref_advanced);

            // This list is the union of the keys both fragments bind, so single-pane shows the
            // same summaries as two-pane.
            bindStringPreference(findPreference("geo_format_list"));
            bindStringPreference(findPreference("measure_list"));
            bindStringPreference(findPreference("display_theme_list"));
            bindStringPreference(findPreference("language_list"));
            bindStringPreference(findPreference("map_internet_behavior"));
            // map_max_zoom is stored as an int, so it needs the getInt-based binder.
            bindIntPreference(findPreference("map_max_zoom"));
            bindStringPreference(findPreference("storage_type"));
            bindStringPreference(findPreference("storage_dir"));
            bindStringPreference(findPreference("storage_osmd_dir"));
            bindStringPreference(findPreference("speedometer_max"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane()
    {
        // Example: an extra-large tablet on API 10 is large but still single pane, so it gets
        // false.
        return isLargeScreen(this) && !isSinglePane(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context)
    {
        // The mask keeps only the size bits of screenLayout; XLARGE is the largest size value, so
        // this is true only for extra-large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if device doesn't have newer APIs like {@link PreferenceFragment},
     * or the device doesn't have an extra-large screen. In these cases, a
     * single-pane "simplified" settings UI should be shown.
     */
    private static boolean isSinglePane(Context context)
    {
        // Example: a normal-size phone on any API level returns true, and so does any device below
        // Honeycomb.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isLargeScreen(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target)
    {
        // With an empty header list the activity shows no headers, which matches single-pane mode,
        // where setupPreferences has already built everything.
        if (!isSinglePane(this))
        {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    private static void bindStringPreference(Preference preference)
    {
        // The listener keeps the summary current on later changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Calling the listener directly with the stored value fills the summary, and for
        // storage_type the directory toggles, right away. An absent key reads as "", so a list
        // preference then shows no summary.
        preferenceChangeListener.onPreferenceChange(preference,
            PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    private static void bindIntPreference(Preference preference)
    {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // An absent key reads as 0; SharedPreferences.getInt throws ClassCastException if the key
        // holds a value of another type.
        preferenceChangeListener.onPreferenceChange(preference,
            PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getInt(preference.getKey(), 0));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName)
    {
        // Headers may load only these two fragment classes by name; any other name is refused.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName) || AdvancedPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Only the general keys are bound, because findPreference searches this fragment's own
            // screen.
            addPreferencesFromResource(R.xml.pref_general);

            bindStringPreference(findPreference("geo_format_list"));
            bindStringPreference(findPreference("measure_list"));
            bindStringPreference(findPreference("display_theme_list"));
            bindStringPreference(findPreference("speedometer_max"));
        }
    }

    /**
     * This fragment shows advanced preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancedPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The advanced screen holds storage_type and both directory entries, so the toggle in
            // the shared listener finds them here.
            addPreferencesFromResource(R.xml.pref_advanced);

            bindStringPreference(findPreference("map_internet_behavior"));
            bindIntPreference(findPreference("map_max_zoom"));
            // Binding storage_type immediately enables one directory entry and disables the other
            // before those two are bound below.
            bindStringPreference(findPreference("storage_type"));
            bindStringPreference(findPreference("storage_dir"));
            bindStringPreference(findPreference("storage_osmd_dir"));
            bindStringPreference(findPreference("language_list"));
        }
    }
}
