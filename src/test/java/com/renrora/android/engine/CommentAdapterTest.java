// The comment rows: the delete button shows to the comment's author and to the item's author, a row opens its author's page.
package com.renrora.android.engine;

import static com.renrora.android.engine.ItemsShowActivityTest.openFromTops;
import static com.renrora.android.engine.ItemsShowActivityTest.session;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrora.api.pojo.User;

import org.junit.Test;

public class CommentAdapterTest extends AppTestCase {

	/** The row of paul's comment on marie's item, as the member sees it. */
	static View paulsComment(String login, String password) throws Exception {
		// Each call rebuilds the shared client with that member's session, or with none for null,
		// so each row below is built for a different viewer.
		session(login, password);
		ListView list = openFromTops(0).findViewById(R.id.lvItemsShowComments);
		// With no recycled view, getView inflates a fresh row, so the delete button's visibility
		// reflects the session just set rather than an earlier row.
		return list.getAdapter().getView(1, null, list);
	}

	@Test
	public void deleteShowsToTheCommentsAndTheItemsAuthors() throws Exception {
		// The comment's author and the item's author both get the delete button.
		assertEquals(View.VISIBLE, paulsComment("paul", "secret2").findViewById(R.id.btnCommentsDestroy).getVisibility());
		assertEquals(View.VISIBLE, paulsComment("marie", "secret1").findViewById(R.id.btnCommentsDestroy).getVisibility());
		// A member who wrote neither the comment nor the item, and a visitor without a session,
		// get no delete button.
		assertEquals(View.GONE, paulsComment("lucie", "secret3").findViewById(R.id.btnCommentsDestroy).getVisibility());
		assertEquals(View.GONE, paulsComment(null, null).findViewById(R.id.btnCommentsDestroy).getVisibility());
	}

	@Test
	public void rowShowsTheCommentAndOpensItsAuthorsPage() throws Exception {
		View row = paulsComment(null, null);
		assertEquals("paul", ((TextView) row.findViewById(R.id.commentUserLogin)).getText().toString());
		assertEquals("Même menu chez moi @lucie !", ((TextView) row.findViewById(R.id.commentBody)).getText().toString());
		// Clicking the row starts the author's page from the row's activity; Robolectric's shadow
		// records that intent instead of launching it, so the test can read the user extra.
		row.performClick();
		Intent user = shadowOf((Activity) row.getContext()).getNextStartedActivity();
		assertEquals(UsersShowListActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("paul", ((User) user.getParcelableExtra("user")).getLogin());
	}
}
