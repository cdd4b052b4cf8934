// The full image screen: the medium image first, the original over it once loaded; a tap closes it.
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.renrora.api.pojo.Item;

import java.util.ArrayList;

import org.junit.Test;

public class ImageFullTest extends AppTestCase {

	static int colour(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5);
	}

	@Test
	public void showsTheOriginalOverTheMediumAndClosesOnTap() throws Exception {
		ItemsShowActivityTest.session(null, null);
		ArrayList<Item> items = ItemsShowActivityTest.call("GET", "/api/items.xml").getItems();
		// The two images differ in colour, so a pixel tells which one is on screen.
		String red = items.get(0).getImageMediumUrl(), blue = items.get(1).getImageOriginalUrl();
		RenroraTabActivity.imageLoader = null;
		ImageFull full = open(ImageFull.class, new Intent().putExtra("medium", red).putExtra("original", blue));
		ImageView image = full.findViewById(R.id.itemFullImage);
		// The tag names the image last requested. Waiting for the original's URL and a drawable
		// together skips the moment when only the medium is shown.
		assertTrue(waitFor(() -> blue.equals(image.getTag()) && image.getDrawable() != null));
		assertEquals(0xff2471a3, colour(image));
		// A tap on the image finishes the screen at once, without going through the looper.
		image.performClick();
		assertTrue(full.isFinishing());

		// Without an original, the medium stays.
		full = open(ImageFull.class, new Intent().putExtra("medium", red));
		ImageView medium = full.findViewById(R.id.itemFullImage);
		assertTrue(waitFor(() -> medium.getDrawable() != null));
		assertEquals(0xffc0392b, colour(medium));
	}
}
