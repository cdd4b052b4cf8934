// DM thread with one member (send, cancel, delete, empty message) and a new DM to a login.
package com.renrora.android.engine;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DmsActivityTest extends AppTestCase {

	/**
	 * Opens the new-DM form addressed to that login and submits the body at once. The caller waits
	 * on isFinishing, which turns true only after a successful send; an unknown login keeps the
	 * form open.
	 */
	static DmsNewActivity sendNew(String to, String body) {
		DmsNewActivity n = open(DmsNewActivity.class, new Intent().putExtra("toUserLogin", to));
		((EditText) n.findViewById(R.id.etDmsBody)).setText(body);
		n.findViewById(R.id.btnDmsSubmit).performClick();
		return n;
	}

	@Test
	public void threadSendsCancelsAndDeletes() throws Exception {
		// Starts the app with the sender's session, so the DMs below go out from that account.
		ParametersActivityTest.startAs("marie", "secret1");
		assertTrue(waitFor(sendNew("paul", "Salut Paul")::isFinishing));
		// A controller is kept, unlike with open, so the same activity can be paused and resumed
		// at the end. User 2 is the other side of the thread, which already holds the DM just
		// sent.
		ActivityController<DmsActivity> c = Robolectric.buildActivity(DmsActivity.class, new Intent().putExtra("user_id", "2")).setup();
		DmsActivity d = c.get();
		assertTrue(waitFor(() -> d.dms.size() == 1));
		EditText body = (EditText) d.findViewById(R.id.etDmsBody);
		body.setText("Tu viens ce soir ?");
		d.findViewById(R.id.btnDmsSubmit).performClick();
		// The send succeeded once the thread holds two DMs, and the body field has been cleared
		// for the next message.
		assertTrue(waitFor(() -> d.dms.size() == 2));
		assertEquals("Message envoyé !", ShadowToast.getTextOfLatestToast());
		assertEquals("", body.getText().toString());
		// Oldest first, the sent one last.
		assertEquals("Salut Paul", d.dms.get(0).getBody());
		assertEquals("Tu viens ce soir ?", d.dms.get(1).getBody());

		// An empty message is refused by the API.
		d.findViewById(R.id.btnDmsSubmit).performClick();
		// The body was cleared after the last send, so this submit sends an empty message, and the
		// toast shows the API's error text with its trailing newline.
		assertTrue(waitFor(() -> "Le message est vide\n".equals(ShadowToast.getTextOfLatestToast())));
		body.setText("brouillon");
		// Cancel empties the draft and hides the row that holds the send and cancel buttons.
		d.findViewById(R.id.btnDmsCancel).performClick();
		assertEquals("", body.getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.tlDmsBtns).getVisibility());

		ListView lv = (ListView) d.findViewById(R.id.llDmsListView);
		// Row 0 is the oldest DM. Its delete button opens a confirmation, and only the dialog's
		// positive button sends the deletion.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnDmDestroy).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> d.dms.size() == 1));
		assertEquals("MP supprimé !", ShadowToast.getTextOfLatestToast());

		// Back on the screen, the thread is loaded again without doubles.
		c.pause().stop().restart().resume();
		// After the restart the thread is fetched again. Exactly one DM afterwards shows that the
		// reload replaced the list rather than appending to it.
		assertTrue(waitFor(() -> d.rlLoading.getVisibility() == View.GONE));
		assertEquals(1, d.dms.size());
		assertEquals("Tu viens ce soir ?", d.dms.get(0).getBody());
	}

	@Test
	public void newDmToUnknownLoginShowsError() throws Exception {
		ParametersActivityTest.startAs("marie", "secret1");
		DmsNewActivity n = sendNew("@personne", "Allô ?");
		assertTrue(waitFor(() -> "Destinataire introuvable\n".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(n.isFinishing());
		assertEquals("@personne", ((EditText) n.findViewById(R.id.etDmNewToUserLogin)).getText().toString());
	}
}
