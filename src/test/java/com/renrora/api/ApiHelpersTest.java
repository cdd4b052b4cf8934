// ApiHelpers' rules: errors, files in the cache and renrora folders, dates, links, texts; and the pojos' rules built on them.
package com.renrora.api;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;

import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Resource;
import com.renrora.api.pojo.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiHelpersTest {

	/**
	 * Robolectric's application context; its cache dir is where the object and text helpers fall
	 * back.
	 */
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * A time ms before now, in the zone-offset format the date helpers parse.
	 */
	static String ago(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(System.currentTimeMillis() - ms));
	}

	@Test
	public void extractErrorsKeepsTheErrorTextsOneALine() {
		// Entities are decoded and each error ends with a newline; XML without error elements
		// gives an empty string.
		assertEquals("Login déjà utilisé\nEmail non valide & pris\n",
				ApiHelpers.extractErrors("<?xml version=\"1.0\"?>\n<errors><error>Login déjà utilisé</error><error>Email non valide &amp; pris</error></errors>"));
		assertEquals("", ApiHelpers.extractErrors("<user><id>1</id></user>"));
	}

	@Test
	public void objectsSurviveInTheCacheAndUnreadableFilesGo() throws Exception {
		User user = new User();
		user.setLogin("marie");
		user.setPassword("secret1");
		assertTrue(ApiHelpers.saveObjectInFile(context, "u", user));
		User back = (User) ApiHelpers.restoreObjectFromFile(context, "u");
		assertEquals("marie", back.getLogin());
		assertTrue(back.isConnected());
		// A missing file gives null rather than an exception.
		assertNull(ApiHelpers.restoreObjectFromFile(context, "none"));
		File bad = new File(context.getCacheDir(), "bad");
		try (FileWriter w = new FileWriter(bad)) {
			w.write("pas un objet");
		}
		// A file that is not a saved object gives null and is deleted.
		assertNull(ApiHelpers.restoreObjectFromFile(context, "bad"));
		assertFalse(bad.exists());
		// A plain Object cannot be serialized, so the save reports false.
		assertFalse(ApiHelpers.saveObjectInFile(context, "o", new Object()));
	}

	@Test
	public void textsGoToTheCardsRenroraFolderWhenMountedElseToTheCache() {
		// With storage removed, the text goes to the cache dir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(ApiHelpers.saveTextInRenroraFolder(context, "t", "cache"));
		assertTrue(new File(context.getCacheDir(), "t").isFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once mounted, reads use the card folder, which has no t yet, so null even though the
		// cache holds one.
		assertNull(ApiHelpers.restoreTextFromRenroraFolder(context, "t"));
		assertTrue(ApiHelpers.saveTextInRenroraFolder(context, "t", "carte"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "renrora/t").isFile());
		assertEquals("carte", ApiHelpers.restoreTextFromRenroraFolder(context, "t"));
		assertTrue(ApiHelpers.deleteFileFromRenroraFolder(context, "t"));
		// The second delete finds no file and returns false.
		assertFalse(ApiHelpers.deleteFileFromRenroraFolder(context, "t"));
		assertFalse(ApiHelpers.saveTextInRenroraFolder(context, "n", null));
	}

	@Test
	public void datesGiveMinutesAgesAndSince() {
		// 150000 ms is 2.5 minutes, counted as 2 whole minutes; unreadable text gives -1.
		assertEquals(2, ApiHelpers.getMinutesSince(ago(150000)));
		assertEquals(-1, ApiHelpers.getMinutesSince("hier"));
		assertEquals(-1, ApiHelpers.getMinutesSince(""));
		Resource r = new Resource();
		assertEquals("5 min", r.getSince(ago(5 * 60000)));
		// Whole units, rounded down: 190 minutes gives 3 h, 50 hours gives 2 j.
		assertEquals("3 h", r.getSince(ago(190 * 60000)));
		assertEquals("2 j", r.getSince(ago(50 * 3600000L)));
		assertEquals("", r.getSince(null));

		User u = new User();
		u.setConnectedAt(ago(10 * 60000));
		// Connected 10 minutes ago still counts, 20 minutes ago no longer does.
		assertTrue(u.isConnected2RenroraAPI());
		u.setConnectedAt(ago(20 * 60000));
		assertFalse(u.isConnected2RenroraAPI());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -30);
		// Ten days short of the 30th birthday, so the age is still 29.
		c.add(Calendar.DAY_OF_MONTH, 10);
		u.setBirthday(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		assertEquals(29, u.getAge());
		u.setBirthday("2020-01-01");
		assertEquals(-1, u.getAge());
	}

	@Test
	public void linksTextsAndIdsRules() {
		// The URL is cut out of the text and returned second; without a link the second element is
		// empty.
		assertEquals(Arrays.asList("Regardez ça ! ", "http://www.site.example/a?b=1"),
				ApiHelpers.extractUrlFromString("Regardez http://www.site.example/a?b=1 ça !"));
		assertEquals(Arrays.asList("Sans lien ", ""), ApiHelpers.extractUrlFromString("Sans lien"));
		assertEquals("Cestlacrise", ApiHelpers.humanize("cestlacrise"));
		assertNull(ApiHelpers.humanize(null));
		// The package is everything before the last dot.
		assertEquals("com.lite", ApiHelpers.getPackageName("com.lite.Test"));
		// A character split across two 4096-byte reads comes back whole.
		byte[] text = ("a".repeat(4095) + "é").getBytes();
		assertEquals(new String(text), ApiHelpers.inputStreamToString(new ByteArrayInputStream(text)));

		Dm dm = new Dm();
		dm.set(Constant.USER_ID, "1");
		dm.set(Constant.TO_USER_ID, "2");
		// Each side gets the id of the other party.
		assertEquals("2", dm.getOtherUserId("1"));
		assertEquals("1", dm.getOtherUserId("2"));

		User u = new User();
		u.setStrFollowings("2,5");
		u.setBlockedIds("3,7");
		assertTrue(u.isFollowing("5"));
		// Id 3 is only in the blocked list, so followings and blocks are kept apart.
		assertFalse(u.isFollowing("3"));
		// A user rebuilt from a parcel with no followings string follows nobody.
		u.setStrFollowings(null);
		Parcel p = Parcel.obtain();
		u.writeToParcel(p, 0);
		p.setDataPosition(0);
		// The rebuilt user follows nobody.
		assertFalse(((User) User.CREATOR.createFromParcel(p)).isFollowing("5"));
		assertTrue(u.hasBlocked("7"));
		// An empty id matches no blocked entry.
		assertFalse(u.hasBlocked(""));
		assertFalse(u.isConnected());
		// Without login and password the user is not connected and has no Auth.
		assertNull(u.getAuth());
	}
}
