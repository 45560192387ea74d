/*
 * The start, as the host runs the app: the feed stand-in on the folder that -Dfeeds names, with
 * the JVM's proxy settings pointing at it; MainTabActivity built by Robolectric; then the current
 * tab's activity started from its tab intent, as TabHost would on a device. It waits for the list
 * to load and prints each row that it shows. The README's start command runs it; mvn test does not.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrenia.joy.MainTabActivity;
import com.lorrenia.joy.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		File folder = new File(System.getProperty("feeds", "feeds"));
		new FeedServer(folder);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		Intent tabIntent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Class<? extends Activity> tabClass = Class.forName(tabIntent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity tab = Robolectric.buildActivity(tabClass, tabIntent).setup().get();
		System.out.println("Started " + main.getTabHost().getCurrentTabTag() + ": " + tabClass.getSimpleName()
				+ ", feeds from " + folder.getAbsolutePath());

		ListView list = (ListView) tab.findViewById(R.id.list);
		long end = System.currentTimeMillis() + 60000;
		while (list.getAdapter() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
		System.out.println("The list shows " + rows + " rows:");
		for (int i = 0; i < rows; i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.magnitude) + "\t" + text(row, R.id.place) + "\t" + text(row, R.id.date));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
