/*
 * Types a message, changes font, size and colour, and reads back the preview's pixels after each
 * change. It also moves the text with the up and down buttons and draws the view after a touch.
 * Destroying and restarting the activity checks that the message, the choices and the vertical
 * offset come back from the preferences.
 */
package com.example.rhxtest;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The preview follows the message and its look, and the choices come back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
	/** Lit pixels of the preview's message, and the first and last rows that hold one. */
	static int[] lit(MainActivity a) {
		Phone.render(a);
		DrawView d = a.findViewById(R.id.drawView);
		// The result is {lit count, first lit row, last lit row}. It starts at {0, 99, -1}, so a
		// blank preview returns it unchanged.
		int[] p = d.getBitmapPixle(), r = {0, 99, -1};
		for (int i = 0; i < p.length; i++)
			if (p[i] != 0) {
				r[0]++;
				// Pixel i belongs to row i / width. Rows are scanned in order, so the last
				// assignment gives the last lit row.
				r[1] = Math.min(r[1], i / d.getInformationW());
				r[2] = i / d.getInformationW();
			}
		return r;
	}

	static void pick(MainActivity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
	}

	@Test
	public void previewFollowsTheEditsAndTheyComeBack() throws Exception {
		ActivityController<MainActivity> c = Phone.start();
		MainActivity a = c.get();
		DrawView d = a.findViewById(R.id.drawView);
		assertEquals(0, lit(a)[0]);
		((EditText) a.findViewById(R.id.message)).setText("LED");
		int[] plain = lit(a);
		assertTrue(plain[0] > 0);
		pick(a, R.id.fontselect, 1);
		int[] bold = lit(a);
		// Bold must light more pixels, and the larger size must cover more rows.
		assertTrue(bold[0] > plain[0]);
		pick(a, R.id.sizeselect, 10);
		int[] big = lit(a);
		assertTrue(big[2] - big[1] > bold[2] - bold[1]);
		pick(a, R.id.fontcolorselect, 1);
		lit(a);
		// With colour position 1, no pixel may have any red in it.
		for (int p : d.getBitmapPixle())
			assertEquals(0, Color.red(p));

		// Three ups and one down move the text up by 2 rows overall, so the first lit row moves
		// from big[1] to big[1] - 2.
		a.findViewById(R.id.up).performClick();
		a.findViewById(R.id.up).performClick();
		a.findViewById(R.id.up).performClick();
		a.findViewById(R.id.down).performClick();
		assertEquals(big[1] - 2, lit(a)[1]);

		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		// The touch is at (200, 100), and the blue pixel is expected at (200 - 64 + 1, 100 - 16 +
		// 1) = (137, 85).
		assertEquals(Color.BLUE, b.getPixel(200 - 64 + 1, 100 - 16 + 1));
		assertEquals(Color.BLACK, b.getPixel(16, 16));

		c.pause().stop().destroy();
		// These values are written when the activity is destroyed.
		assertEquals(1, Phone.prefs().getInt("font", -1));
		assertEquals(10, Phone.prefs().getInt("fontsize", -1));
		assertEquals(1, Phone.prefs().getInt("fontColor", -1));
		MainActivity again = Phone.start().get();
		assertEquals("LED", ((EditText) again.findViewById(R.id.message)).getText().toString());
		assertEquals(1, ((Spinner) again.findViewById(R.id.fontselect)).getSelectedItemPosition());
		assertEquals(10, ((Spinner) again.findViewById(R.id.sizeselect)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) again.findViewById(R.id.fontcolorselect)).getSelectedItemPosition());
		// The offset of -2 matches the net two-row move.
		assertEquals(-2, ((DrawView) again.findViewById(R.id.drawView)).y);
		assertEquals(big[1] - 2, lit(again)[1]);
	}
}
