/*
 * Drives the app's screens under Robolectric, where buildActivity(...).setup() takes each activity
 * through create, start and resume before its views and preferences are read. Clicks and key
 * presses go straight to views and listeners. Started activities, broadcasts and dialogs are then
 * read back from Robolectric's shadows.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tabs, settings, version, about and nav bar screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void tabsHoldTheThreeScreensAndTheRadioButtonsSwitchThem() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		RadioGroup radio = (RadioGroup) main.findViewById(R.id.main_tab_radio);

		// The list tab and the first radio button are selected as soon as the activity starts.
		assertEquals("TAB_LIST", tabHost.getCurrentTabTag());
		assertEquals(R.id.radio_button0, radio.getCheckedRadioButtonId());
		String[] tags = { "TAB_LIST", "TAB_MAP", "TAB_SETTING" };
		Class<?>[] screens = { EarthquakeWatcher.class, EarthquakeMapView.class, SystemSetting.class };
		for (int i = 0; i < 3; i++) {
			// Each tab's content is an intent naming its activity, read from the shadow of that
			// tab's spec.
			Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
		}
		// Checking a radio button switches the tab, in either direction and back to the start.
		radio.check(R.id.radio_button1);
		assertEquals("TAB_MAP", tabHost.getCurrentTabTag());
		radio.check(R.id.radio_button2);
		assertEquals("TAB_SETTING", tabHost.getCurrentTabTag());
		radio.check(R.id.radio_button0);
		assertEquals("TAB_LIST", tabHost.getCurrentTabTag());
	}

	@Test
	public void everySettingShowsAndEachChangeIsBroadcastWithItsType() {
		SystemSetting setting = Robolectric.buildActivity(SystemSetting.class).setup().get();
		String[] keys = { "data_source", "data_display_sum", "data_display_magnitude", "notice_switch", "notice_ring",
				"notice_vibrate", "auto_update_switch", "auto_update_frequency", "mark_magnitude" };
		// values[i] is the new value for keys[i]; each listener must return true, which lets the
		// preference keep the change.
		Object[] values = { "0", "10", "3", true, false, false, false, "30", true };
		for (int i = 0; i < keys.length; i++) {
			Preference preference = setting.findPreference(keys[i]);
			assertNotNull(keys[i], preference.getTitle());
			assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, values[i]));
		}
		List<Integer> types = new ArrayList<Integer>();
		// Every broadcast the application has sent is collected by its SYSTEM_SETTING_TYPE extra,
		// with -1 when the extra is missing. The types must come in key order and are not
		// consecutive, so each key has its own fixed code.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			types.add(intent.getIntExtra(GlobalHeader.SYSTEM_SETTING_TYPE, -1));
		assertEquals(Arrays.asList(0, 1, 2, 4, 8, 9, 11, 12, 20), types);

		Preference version = setting.findPreference("version");
		// Clicking the version entry must start SoftwareVersionActivity.
		version.getOnPreferenceClickListener().onPreferenceClick(version);
		assertEquals(SoftwareVersionActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		// Back is consumed and raises an exit question dialog rather than closing the screen,
		// which stays open while the dialog waits.
		assertTrue(setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("要退出中国地震网吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!setting.isFinishing());
	}

	@Test
	public void versionScreenSaysItIsTheNewestAndLinksToTheSite() {
		SoftwareVersionActivity version = Robolectric.buildActivity(SoftwareVersionActivity.class).setup().get();
		assertEquals("版本1.6.0 Beta", ((TextView) version.findViewById(R.id.software_version_value)).getText().toString());

		// The update check shows a dialog whose message is read from its shadow.
		version.findViewById(R.id.software_update_check_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前已经是最新的版本", shadowOf(dialog).getMessage().toString());

		// The site button sends an ACTION_VIEW intent carrying the site's address.
		version.findViewById(R.id.software_link_btn).performClick();
		Intent intent = shadowOf(version).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.ceic.ac.cn", intent.getDataString());
	}

	@Test
	public void helpShowsTheTextAndContactWithTheAppName() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		String helpText = ((TextView) help.findViewById(R.id.helpText)).getText().toString();
		String aboutText = ((TextView) help.findViewById(R.id.aboutText)).getText().toString();

		// The help text must start with eight spaces of indent before the app's name.
		assertTrue(helpText.startsWith("        中国地震网(CENC Mobile)"));
		// The about text joins the name, a label and the contactEmail string resource with
		// newlines.
		assertEquals("中国地震网\n联系邮箱:\n" + help.getString(R.string.contactEmail), aboutText);
	}

	@Test
	public void navBarBackButtonFinishesTheScreen() {
		BaseActivity base = Robolectric.buildActivity(BaseActivity.class).setup().get();
		TextView back = (TextView) base.findViewById(R.id.base_navbar_left_button);
		assertEquals("返回", back.getText().toString());

		back.performClick();
		// Idling the main looper runs any work the click posted, so isFinishing is checked only
		// after it has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(base.isFinishing());
	}
}
