// Base of the users, search, menu and ad tests: the app's shared session and requests through it.
package com.renrora.android.engine;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.User;

import org.robolectric.RuntimeEnvironment;

public abstract class UsersTestCase extends AppTestCase {

	/** A new shared Renrora and image loader, as RenroraTabActivity makes them, logged in unless login is null. */
	static Renrora session(String login, String password) {
		Context c = RuntimeEnvironment.getApplication();
		RenroraTabActivity.imageLoader = new ImageLoader(c);
		RenroraTabActivity.renrora = new Renrora(c);
		if (login != null)
			assertTrue(RenroraTabActivity.renrora.checkCredentials(login, password));
		return RenroraTabActivity.renrora;
	}

	/** Sends a request through the shared Renrora: params as key, value pairs. */
	static RenroraResponse send(String method, String resource, String... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2)
			b.putString(kv[i], kv[i + 1]);
		Renrora r = RenroraTabActivity.renrora;
		r.setResource(resource);
		r.setParams(b);
		r.setMethod(method);
		return r.execute();
	}

	static User user(String id) {
		return send("GET", Renrora.getUriUser(id)).getFirstUser();
	}

	/** The list laid out on a tall screen, so that every row is a child. */
	static ListView laidOut(ListView lv) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv;
	}

	/** The first child of the group whose visible texts hold text. */
	static View row(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (texts(group.getChildAt(i)).contains(text))
				return group.getChildAt(i);
		return null;
	}

	/** The visible texts of the view and its children, one a line. */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
