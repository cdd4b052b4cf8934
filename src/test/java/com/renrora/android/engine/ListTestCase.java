// Helpers of the Tops, Live and item row tests: the tab host's state, the API as a member sees it, a row's menu.
package com.renrora.android.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w480dp-h800dp")
public abstract class ListTestCase extends AppTestCase {

	/** What the tab host sets up before its tabs start: shared Renrora (no session), image loader, lists. */
	@Before
	public void host() {
		RenroraTabActivity.renrora = null;
		Robolectric.buildActivity(RenroraTabActivity.class).create();
	}

	/** Logs in as the Moi tab's form does. */
	static void login(String login, String password) {
		RenroraTabActivity.renrora.checkCredentials(login, password);
	}

	/** Sends a request as the member (login null: nobody) and returns the parsed answer. */
	static RenroraResponse api(String login, String method, String resource, String... params) {
		Renrora r = new Renrora(RuntimeEnvironment.getApplication());
		if (login != null)
			r.checkCredentials(login, login.equals("marie") ? "secret1" : login.equals("paul") ? "secret2" : "secret3");
		RenroraResponse res = send(r, method, resource, params);
		res.parse();
		return res;
	}

	static List<String> titles(List<Item> items) {
		List<String> t = new ArrayList<String>();
		for (Item i : items)
			t.add(i.getTitle());
		return t;
	}

	/** The list view once the screen has laid it out. */
	static ListView laidOut(RenroraListActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return a.itemsListView;
	}

	/** Long-presses the row of items[pos] and picks the menu entry of that title; false when the menu lacks it. */
	static boolean menu(RenroraListActivity a, int pos, String title) {
		laidOut(a).getChildAt(pos + 1).performLongClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = d.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItem(i).toString().equals(title)) {
				shadowOf(d).clickOnItem(i);
				return true;
			}
		d.dismiss();
		return false;
	}

	/** Accepts the confirmation dialog, then waits for the toast that ends the task. */
	static boolean confirm(String toast) throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return toast(toast);
	}

	/** The subtab of each alarm armed, sorted. */
	static List<String> alarms() {
		List<String> subtabs = new ArrayList<String>();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			subtabs.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("subtab"));
		Collections.sort(subtabs);
		return subtabs;
	}
}
