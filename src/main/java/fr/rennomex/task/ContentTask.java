package fr.rennomex.task;

import java.io.File;

import fr.rennomex.io.RennoMexWebServiceIO;
import fr.rennomex.view.EGSView;

/**
 * Fetches the ad answer for a pid/sid (with the position when both coordinates are given) and the
 * media it names, then fills the view. An empty answer leaves the view empty.
 */
public class ContentTask implements IOTask {

	protected RennoMexWebServiceIO webservice;
	protected EGSView view;
	protected int pid;
	protected int sid;
	protected Double latitude;
	protected Double longitude;

	protected File media;
	protected String contentType;
	protected String link;

	public ContentTask(RennoMexWebServiceIO webservice, EGSView view, int pid, int sid) {
		this(webservice, view, pid, sid, null, null);
	}

	public ContentTask(RennoMexWebServiceIO webservice, EGSView view, int pid, int sid, Double latitude, Double longitude) {
		this.webservice = webservice;
		this.view = view;
		this.pid = pid;
		this.sid = sid;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void runIO() {
		String answer = webservice.getPub(pid, sid, latitude, longitude);
		String image = RennoMexWebServiceIO.getValue(answer, "image");
		link = RennoMexWebServiceIO.getValue(answer, "link");
		if (image != null) {
			media = webservice.getMediaFile(pid, sid);
			contentType = webservice.storeFile(image, media);
		}
	}

	public void runUI() {
		view.setContent(media, contentType, link);
	}
}
