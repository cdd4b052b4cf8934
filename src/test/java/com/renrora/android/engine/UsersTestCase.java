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

	static User user(String id) {
		return call("GET", Renrora.getUriUser(id)).getFirstUser();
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
