/*
 * Fills an EGSDialog's view with an ad the way ContentTask does. Every constructor leads to the
 * seven-argument one, which hands the dialog's own EGSView to ContentTask. When built with show,
 * runUI also opens the dialog once the media was stored.
 */
package fr.rennomex.task;

import fr.rennomex.dialog.EGSDialog;
import fr.rennomex.io.RennoMexWebServiceIO;

/**
 * A ContentTask that fills the dialog's view. With show (an interstitial), the dialog shows itself
 * once filled, if there was an ad.
 */
public class DialogContentTask extends ContentTask {

	private EGSDialog dialog;
	private boolean show;

	public DialogContentTask(RennoMexWebServiceIO webservice, EGSDialog dialog, int pid, int sid) {
		this(webservice, dialog, pid, sid, null, null, false);
	}

	public DialogContentTask(RennoMexWebServiceIO webservice, EGSDialog dialog, int pid, int sid, boolean show) {
		this(webservice, dialog, pid, sid, null, null, show);
	}

	public DialogContentTask(RennoMexWebServiceIO webservice, EGSDialog dialog, int pid, int sid, Double latitude, Double longitude) {
		this(webservice, dialog, pid, sid, latitude, longitude, false);
	}

	public DialogContentTask(RennoMexWebServiceIO webservice, EGSDialog dialog, int pid, int sid, Double latitude, Double longitude, boolean show) {
		super(webservice, dialog.getEGSView(), pid, sid, latitude, longitude);
		this.dialog = dialog;
		this.show = show;
	}

	@Override
	public void runUI() {
		super.runUI();
		// contentType is set only when the answer named an image and storeFile kept it, so an
		// empty answer or a failed download leaves the dialog hidden.
		if (show && contentType != null)
			dialog.show();
	}
}
