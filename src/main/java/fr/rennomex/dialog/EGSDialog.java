package fr.rennomex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import fr.rennomex.EGSInstance;
import fr.rennomex.view.EGSView;

/**
 * A dialog around an EGSView, closed by a tap outside it or the back key.
 */
public class EGSDialog extends Dialog {

	private EGSView view;

	public EGSDialog(Activity activity, EGSInstance instance) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new EGSView(activity, instance, this);
		setContentView(view);
		setCanceledOnTouchOutside(true);
		setOwnerActivity(activity);
	}

	public EGSView getEGSView() {
		return view;
	}
}
