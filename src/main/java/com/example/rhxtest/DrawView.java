/*
 * Previews text on a small LED-panel bitmap inside this view and builds the binary files that
 * describe it. onDraw redraws the preview at the current VIEW_WIDTH × VIEW_HEIGHT size, optionally
 * with a square clock face, and renders the text strip into bigPixels through handlerBigPixels.
 * After a height change with a clock enabled, onDraw also refills LED.bin with the clock-face
 * bitmap, 60 hour-hand frames, 60 minute-hand frames and 60 second-hand line records. sendInfoInit
 * later assembles sum.bin from a header, zone and text settings read from SharedPreferences, the
 * packed text pixels from getBitmapPixle, and the clock data copied back out of LED.bin, closed by
 * a checksum and a length prefix. sendInfoInit therefore depends on onDraw having run with the
 * current size, text and clock setting.
 */
package com.example.rhxtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DrawView extends View {
	
	private static final String TAG = "DrawView";

	private Paint mpaint = null, paint = null, clockPaint = null;

	private String stringText = "";
	
	/**
	 * Panel size in pixels. With a clock, the clock is a VIEW_HEIGHT-sided square, and its width
	 * is taken out of the text width.
	 */
	private int VIEW_WIDTH = 32, VIEW_HEIGHT = 16;
	/**
	 * Size of the rendered text strip, set by handlerBigPixels. After that call the width is
	 * always a whole multiple of the screen width w, which getBitmapPixle relies on when it splits
	 * the strip into pages.
	 */
	private int informationWidth = 32, informationHeight = 16;
	
	Bitmap cacheBitmap = null;
	Canvas cacheCanvas = null;
	
	Bitmap clockBitmap = null;
	Canvas clockCanvas = null;
	
	Bitmap showCBitmap = null;
	Canvas showCCanvas = null;
	
	/**
	 * showEffect values 19 and 20 select the continuous-strip layout, and 15 and 16 skip paging in
	 * getBitmapPixle. textLayout is 0, 1 or 2 as set by handlerBigPixels, screenNum is the page
	 * count set by getBitmapPixle, and y is a vertical text offset added to every baseline.
	 */
	int showEffect = 0, textLayout = 0, screenNum = 1, y = 0;

	/**
	 * Top-left corner of the panel preview in view coordinates, moved by onTouchEvent.
	 */
	float density = 1f, v_x = 15f, v_y = 15f;
	
	/**
	 * A clockFlag of 0 means no clock, 1 draws the clock square at the right end of the panel and
	 * 2 at the left. Mgetpix writes its 4-byte box header only when preFlag is 1, and both hand
	 * routines set it to 1 before their first call.
	 */
	int clockFlag = 0, preFlag = 1;
	
	// MainActivity.socketThread reads sum.bin from the same external storage directory.
	String FILE_NAME = Environment.getExternalStorageDirectory() + "/LED.bin";
	String FILE_NAME_SUM = Environment.getExternalStorageDirectory() + "/sum.bin";
	
	/**
	 * Number of display zones written by showInit: 2 when a clock is shown, 1 otherwise,
	 * recomputed on every onDraw.
	 */
	int zoneCount = 1;
	
	private Context context;
	private SharedPreferences preferences;
	
	/**
	 * raf is LED.bin, the clock scratch file written during onDraw and read back by sendInfoInit.
	 * raf1 is sum.bin, opened and closed within sendInfoInit.
	 */
	RandomAccessFile raf, raf1;
	File fileName, fileNameSum;

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint    = new Paint();
		mpaint   = new Paint();
		clockPaint = new Paint();

		mpaint.setTextSize(16.0f);
		mpaint.setColor(Color.RED);

		clockPaint.setColor(Color.RED);
		clockPaint.setStyle(Paint.Style.STROKE);
		
		// A 32×16 bitmap exists from the start so that onDraw always has something to recycle
		// before reallocating.
		cacheBitmap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT,Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas();
		cacheCanvas.setBitmap(cacheBitmap);
		
		clockCanvas = new Canvas();
		showCCanvas = new Canvas();
		
		// Deletes any existing LED.bin and opens it empty, so clock frames are always written from
		// offset 0.
		openFiles();
		
		this.context = context;
		preferences = context.getSharedPreferences("RHXled", Context.MODE_PRIVATE);
		Log.i(TAG, "========DrawView !");
		// The clock setting and vertical offset persist across restarts under the RHXled
		// preferences.
		clockFlag = preferences.getInt("clockFlag", 0);
		y = preferences.getInt("y", 0);
	}

	/**
	 * Starts true so that the first draw with a clock enabled builds LED.bin; mSetHeight sets it
	 * again.
	 */
	boolean heightChangeFlag = true;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The cache bitmap is replaced on every draw so that changes made through setW, setH and
		// mSetWidth take effect without extra calls.
		if(!cacheBitmap.isRecycled()) {
			cacheBitmap.recycle();
		}
		
		Log.i(TAG, "clockFlag : " + clockFlag);
		cacheBitmap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT,Bitmap.Config.ARGB_8888);
		cacheCanvas.setBitmap(cacheBitmap);
		
		// The clock bitmaps are square with side VIEW_HEIGHT and must exist before the mdraw
		// routines below draw into clockCanvas.
		if (clockFlag != 0) {
			clockBitmap = Bitmap.createBitmap(VIEW_HEIGHT, VIEW_HEIGHT,Bitmap.Config.ARGB_8888);
			clockCanvas.setBitmap(clockBitmap);
			
			showCBitmap = Bitmap.createBitmap(VIEW_HEIGHT, VIEW_HEIGHT,Bitmap.Config.ARGB_8888);
			showCCanvas.setBitmap(showCBitmap);
			zoneCount = 2;
		} else {
			zoneCount = 1;
		}
		
		pixels = new int[VIEW_HEIGHT * VIEW_WIDTH];
		
		cacheCanvas.drawColor(Color.BLUE);
		// Baseline that roughly centers the text vertically. For example, with a 16-pixel panel
		// and text size 16, 8 + 8 − 2 = 14, plus y.
		cacheCanvas.drawText(stringText, 0, VIEW_HEIGHT / 2 + mpaint.getTextSize() / 2.0f - 2.0f + y, mpaint);
		
		if(clockFlag == 1) {
			cacheCanvas.drawText(stringText, 0, VIEW_HEIGHT / 2 + mpaint.getTextSize() / 2.0f - 2.0f + y, mpaint);
			clockCanvas.drawColor(Color.GREEN);
			
			showCCanvas.drawColor(Color.BLUE);
			clockShowWindow();
		}
		
		if(clockFlag == 2) {
			cacheCanvas.drawColor(Color.BLUE);
			// With the clock on the left, the text starts at x = VIEW_HEIGHT, just past the clock
			// square.
			cacheCanvas.drawText(stringText, VIEW_HEIGHT, VIEW_HEIGHT / 2 + mpaint.getTextSize() / 2.0f - 2.0f + y, mpaint);
			clockShowWindow();
		}
		
		// The clock frames depend only on VIEW_HEIGHT, so LED.bin is rebuilt only after a height
		// change. The order face, hour frames, minute frames, second records is the byte layout
		// that clockAddrData, calHandBytes and copyCHM read back.
		if(clockFlag != 0 && heightChangeFlag) {
			openFiles();
			mdrawClock();
			mdrawHour();
			mdrawMinute();
			mdrawSecond();
			
			heightChangeFlag = false;
			Log.i(TAG, "file is created!");
		}
		
		// Must run before getBitmapPixle or sendInfoInit, which read bigPixels, informationWidth
		// and textLayout from it.
		handlerBigPixels();
		
		canvas.drawColor(Color.BLACK);
		
		paint.setColor(Color.GREEN);
		
		paint.setStrokeWidth(5);
		
		float w = getWidth();
		float h = getHeight();
		
		// Four line segments tracing the outer edge of the whole view as a green frame.
		float[] pts = { 0, 0, w, 0, w, 0, w, h, w, h, 0, h, 0, h, 0, 0 };

		canvas.drawLines(pts, paint);
		
		paint.setColor(Color.BLACK);

		canvas.drawBitmap(cacheBitmap, (v_x), (v_y), paint);
		if(clockFlag == 1) {
			// The clock preview sits at the right end of the panel, VIEW_WIDTH − VIEW_HEIGHT
			// pixels from its left edge.
			canvas.drawBitmap(showCBitmap, (v_x + VIEW_WIDTH - VIEW_HEIGHT), (v_y), paint);
		}
		
		if(clockFlag == 2) {
			canvas.drawBitmap(showCBitmap, (v_x), (v_y), paint);
		}
	}
	
	/**
	 * Draws a static clock preview into showCCanvas only, with the face, an upright hand, a hand
	 * pointing right and a diagonal line; none of it goes to LED.bin. Hand sizes grow by height
	 * band: up to 32, 33 to 48, and 49 to 64, and heights above 64 fall back to the smallest
	 * sizes.
	 */
	private void clockShowWindow() {
		mdrawClockWindow(showCCanvas);
		
		clockPaint.setColor(Color.RED);
		clockPaint.setStyle(Paint.Style.FILL);
		
		Path path = new Path();
		float r1 = 2, r2 = 7;
		if (VIEW_HEIGHT > 32 && VIEW_HEIGHT <= 48) {
			r1 = 3; r2 = 12;
		} else if (VIEW_HEIGHT > 48 && VIEW_HEIGHT <= 64) {
			r1 = 4; r2 = 20;
		}
		path.moveTo(VIEW_HEIGHT / 2 - r1, VIEW_HEIGHT / 2);
		path.lineTo(VIEW_HEIGHT / 2, VIEW_HEIGHT / 2 + r1);
		path.lineTo(VIEW_HEIGHT / 2 + r1, VIEW_HEIGHT / 2);
		path.lineTo(VIEW_HEIGHT / 2, VIEW_HEIGHT / 2 - r2);
		path.close();
		showCCanvas.drawPath(path, clockPaint);
		
		path.moveTo(VIEW_HEIGHT / 2 - 3, VIEW_HEIGHT / 2);
		path.lineTo(VIEW_HEIGHT / 2, VIEW_HEIGHT / 2 + 1);
		path.lineTo(VIEW_HEIGHT / 2 + 9, VIEW_HEIGHT / 2);
		path.lineTo(VIEW_HEIGHT / 2, VIEW_HEIGHT / 2 - 1);
		path.close();
		showCCanvas.drawPath(path, clockPaint);

		showCCanvas.drawLine(VIEW_HEIGHT / 2 - 4, VIEW_HEIGHT / 2 + 4,
				VIEW_HEIGHT / 2 + 9, VIEW_HEIGHT / 2 - 9, clockPaint);
	}
	
	/**
	 * Draws the clock face onto the canvas passed in. A large dot of radius r1 sits 3 pixels in
	 * from each edge midpoint at 12, 3, 6 and 9 o'clock, and eight small dots of radius r2 sit at
	 * the remaining hour positions.
	 */
	public void mdrawClockWindow(Canvas canvas) {
		clockPaint.setColor(Color.RED);
		clockPaint.setStyle(Paint.Style.FILL);
		float r1 = 2, r2 = 1;
		if (VIEW_HEIGHT > 32 && VIEW_HEIGHT <= 48) {
			r1 = 2.5f;
			r2 = 1.5f;
		} else if (VIEW_HEIGHT > 48 && VIEW_HEIGHT <= 64) {
			r1 = 3;
			r2 = 2;
		}
		// Radius of the circle the small dots lie on. For example, with a height of 32 and r1 of
		// 2, r = 16 − 2 = 14.
		float r = VIEW_HEIGHT / 2 - r1;
		canvas.drawCircle((VIEW_HEIGHT / 2), 3, r1, clockPaint);
		canvas.drawCircle((VIEW_HEIGHT - 3), (VIEW_HEIGHT / 2), r1, clockPaint);
		canvas.drawCircle((VIEW_HEIGHT / 2), (VIEW_HEIGHT - 3), r1, clockPaint);
		canvas.drawCircle(3, (VIEW_HEIGHT / 2), r1, clockPaint);
		
		// Each small dot is the center plus (r·sin θ, −r·cos θ) for θ in steps of 30°. Here θ =
		// 30° gives (16 + 7, 16 − 12.1) for a height of 32 with r = 14.
		canvas.drawCircle((float) ((VIEW_HEIGHT + r) / 2.0),
				(float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), r2, clockPaint);
		canvas.drawCircle((float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT - r)/2.0), r2, clockPaint);
		canvas.drawCircle((float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT + r)/2.0), r2, clockPaint);
		canvas.drawCircle((float) ((VIEW_HEIGHT / 2) + r/2.0), (float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), r2, clockPaint);
		canvas.drawCircle((float) (VIEW_HEIGHT / 2 - r/2.0), (float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), r2, clockPaint);
		canvas.drawCircle((float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT + r)/2.0), r2, clockPaint);
		canvas.drawCircle((float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT - r)/2.0), r2, clockPaint);
		canvas.drawCircle((float) ((VIEW_HEIGHT - r)/2.0), (float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), r2, clockPaint);
	}
	
	public void setText(String arg) {
		stringText = arg;
	}
	
	public void setW(int w) {
		VIEW_WIDTH = w;
	}
	
	public void setH(int h) {
		VIEW_HEIGHT = h;
	}
	
	/**
	 * Positions 0 to 4 pick a built-in typeface; any other value keeps the current one.
	 */
	public void setType(int position) {
		switch (position) {
		case 0:
			mpaint.setTypeface(Typeface.DEFAULT);
			break;
		case 1:
			mpaint.setTypeface(Typeface.DEFAULT_BOLD);
			break;
		case 2:
			mpaint.setTypeface(Typeface.MONOSPACE);
			break;
		case 3:
			mpaint.setTypeface(Typeface.SANS_SERIF);
			break;
		case 4:
			mpaint.setTypeface(Typeface.SERIF);
			break;
		default:
			break;
		}
	}

	/**
	 * Text size grows by 2 pixels per position, starting at 4; for example, position 6 gives 16.
	 */
	public void setSize(int position) {
		mpaint.setTextSize(position * 2 + 4);
	}
	
	int[] bigPixels;
	/**
	 * Renders stringText into bigPixels and sets textLayout: 0 fits one screen, 2 splits the text
	 * into pages, 1 makes one strip rounded up to whole screens. With a clock, a screen is
	 * VIEW_WIDTH - VIEW_HEIGHT wide.
	 */
	private void handlerBigPixels() {
		int len = 0;
		informationWidth = VIEW_WIDTH;
		int w = VIEW_WIDTH;
		if(clockFlag != 0) {
			w = VIEW_WIDTH - VIEW_HEIGHT;
		}
		
		// The whole text's pixel width decides the layout. Only a width strictly below one screen
		// fits without paging.
		len = (int) mpaint.measureText(stringText);
		
		if(len < w) {
			informationWidth = w;
			informationHeight = VIEW_HEIGHT;
			textLayout = 0;
		} else if (showEffect != 19 && showEffect != 20) {
			// count how many screen-wide pages the text needs
			int pages = 1, pageStart = 0;
			int stringLen = stringText.length();
			Log.i(TAG, "s.len = " + stringLen);
			for (int i = 1; i <= stringLen; i++) {
				if (mpaint.measureText(stringText, pageStart, i) >= w) {
					pageStart = i - 1;
					pages++; 
				}
			}
			informationWidth = pages * w;
			informationHeight = VIEW_HEIGHT;
			textLayout = 2;
		} else {
			// Rounds the text width up to whole screens. For example, a width of 70 with w = 32
			// gives (2 + 1) × 32 = 96.
			if(len % w != 0) {
				informationWidth = (len/w + 1) * w;
			} else {
				informationWidth = (len/w) * w;
			}
			informationHeight = VIEW_HEIGHT;
			
			textLayout = 1;
		}
		
		bigPixels = new int[informationWidth * informationHeight];
		Bitmap textBitmap = Bitmap.createBitmap(informationWidth, informationHeight,Bitmap.Config.ARGB_8888);
		Canvas textCanvas = new Canvas();
		textCanvas.setBitmap(textBitmap);

		// Centered alignment lets each page be placed by the middle of its slot; it is reset to
		// LEFT afterwards because onDraw draws with the same paint.
		if(textLayout == 2) {
			// draw each page centered in its own screen-wide slot
			mpaint.setTextAlign(Align.CENTER);
			int pages = 1, pageStart = 0;
			String page = "";
			for (int i = 1; i <= stringText.length(); i++) {
				// The i - 1 > pageStart test keeps each page at least one character long. Without
				// it, a glyph wider than w gives an empty page and i-- repeats forever. i--
				// measures the current character again from the new page start.
				if (mpaint.measureText(stringText, pageStart, i) >= w && i - 1 > pageStart) {
					pages++;
					page = stringText.substring(pageStart, i - 1);
					// After pages is incremented, page pages − 2 is the one just closed. The first
					// break draws at 0 × w + w/2, the center of slot 0.
					textCanvas.drawText(page, (pages - 2) * w + w/2, informationHeight /  2 + mpaint.getTextSize() / 2.0f - 2.0f + y, mpaint);
					Log.i(TAG, "======>" + page + "weizhi:"+ (pages - 2) * w);
					pageStart = i - 1;
					i--;
				}
			}
			
			// Whatever follows the last break becomes the final page, drawn in the last slot.
			page = stringText.substring(pageStart, stringText.length());
			textCanvas.drawText(page, (pages - 1) * w + w/2, informationHeight / 2 + mpaint.getTextSize() / 2.0f - 2.0f + y, mpaint);
			Log.i(TAG, "======>" + page + "weizhi:" + (pages - 1) * w);
			mpaint.setTextAlign(Align.LEFT);
		} else {
			textCanvas.drawText(stringText, 0, informationHeight / 2 + mpaint.getTextSize() / 2.0f - 2.0f + y, mpaint);
		}
		
		// Copies the strip row by row with a stride of informationWidth, so bigPixels is row-major
		// across the full strip width.
		textBitmap.getPixels(bigPixels, 0, informationWidth, 0, 0, informationWidth, informationHeight);
		Log.i(TAG, "bigPixels.length = " + bigPixels.length);
		
		if(!textBitmap.isRecycled()) {
			textBitmap.recycle();
		}
	}

	int[] pagePixels;
	/**
	 * Returns the text pixels in the order sum.bin stores them. In paged layout each w ×
	 * informationHeight page is made contiguous; otherwise bigPixels is returned unchanged. It
	 * also sets screenNum, and it reads the state that handlerBigPixels left.
	 */
	public int[] getBitmapPixle() {
		pagePixels = new int[informationHeight * informationWidth];
		int w = VIEW_WIDTH;
		if(clockFlag != 0) {
			w = VIEW_WIDTH - VIEW_HEIGHT;
		}
		if (textLayout == 2 && showEffect != 15 && showEffect != 16) {
			// rearrange the wide strip into consecutive screen-sized pages
			int pageCount = informationWidth / w;
			for (int i = 0; i < informationHeight; i++) {
				for (int j = 0; j < pageCount; j++) {
					for(int k = 0; k < w; k++) {
						// For example, with w = 32, a height of 16 and 2 pages, page 1 row 0
						// column 0 moves from bigPixels[32] to pagePixels[512], right after all
						// 512 pixels of page 0.
						pagePixels[w * j * informationHeight + k + i * w] = bigPixels[j * w + k + i * pageCount * w];
					}
				}
			}
			screenNum = pageCount;
			return pagePixels;
		} else {
			screenNum = 1;
			return bigPixels;
		}
	}

	/**
	 * Draws the face into clockBitmap and writes it to LED.bin as the first record, a headerless
	 * 1-bit image of VIEW_HEIGHT² pixels.
	 */
	public void mdrawClock() {
		clockPaint.setColor(Color.RED);
		clockPaint.setStyle(Paint.Style.FILL);
		float r1 = 2, r2 = 1;
		if (VIEW_HEIGHT > 32 && VIEW_HEIGHT <= 48) {
			r1 = 2.5f; r2 = 1.5f;
		} else if (VIEW_HEIGHT > 48 && VIEW_HEIGHT <= 64) {
			r1 = 3; r2 = 2;
		}
		float r = VIEW_HEIGHT / 2 - r1;
		clockCanvas.drawCircle((VIEW_HEIGHT / 2), 3, r1, clockPaint);
		clockCanvas.drawCircle((VIEW_HEIGHT - 3), (VIEW_HEIGHT / 2), r1, clockPaint);
		clockCanvas.drawCircle((VIEW_HEIGHT / 2), (VIEW_HEIGHT - 3), r1, clockPaint);
		clockCanvas.drawCircle(3, (VIEW_HEIGHT / 2), r1, clockPaint);
		
		clockCanvas.drawCircle((float) ((VIEW_HEIGHT + r) / 2.0),
				(float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), r2, clockPaint);
		clockCanvas.drawCircle((float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT - r)/2.0), r2, clockPaint);
		clockCanvas.drawCircle((float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT + r)/2.0), r2, clockPaint);
		clockCanvas.drawCircle((float) ((VIEW_HEIGHT / 2) + r/2.0), (float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), r2, clockPaint);
		clockCanvas.drawCircle((float) (VIEW_HEIGHT / 2 - r/2.0), (float) ((VIEW_HEIGHT + r * Math.sqrt(3))/2.0), r2, clockPaint);
		clockCanvas.drawCircle((float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT + r)/2.0), r2, clockPaint);
		clockCanvas.drawCircle((float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), (float) ((VIEW_HEIGHT - r)/2.0), r2, clockPaint);
		clockCanvas.drawCircle((float) ((VIEW_HEIGHT - r)/2.0), (float) ((VIEW_HEIGHT - r * Math.sqrt(3))/2.0), r2, clockPaint);
		
		preFlag = 0;
		
		ClockGetPix(VIEW_HEIGHT);
	}
	
	/**
	 * Packs the whole width × width bitmap into width²/8 bytes and appends them to LED.bin with no
	 * header. clockAddrData skips exactly that many bytes to reach the first hand frame.
	 */
	private void ClockGetPix(int width) {
		int[] b = new int[width * width];
		clockBitmap.getPixels(b, 0, width, 0, 0, width, width);
		int len = b.length;
		// pack the pixels into one bit each, red = 1
		byte[] pix = new byte[len/8];
		int j = 0;
		// Bits are packed most significant first. Pixel 0 is shifted left seven more times and
		// ends in bit 7, and every eighth pixel starts a new byte without a shift.
		for(int i = 0; i < len; i ++) {
			if(i > 7 && i % 8 == 0) {
				j ++;
			} else {
				pix[j] <<= 1;
			}
			
			// Only pixels exactly equal to opaque red set a bit; the green background and all
			// other colors give 0.
			if(b[i] == Color.RED) {
				pix[j] = (byte) (pix[j] | 1);
			} else {
				pix[j] = (byte) (pix[j] & 254);
			}
			
		}
		
		try {
			raf.write(pix);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes 60 hour-hand frames to LED.bin, one for each 6° step starting straight up. Each frame
	 * is a 4-byte box header followed by the 1-bit pixels of the hand's byte-aligned bounding box.
	 */
	private void mdrawHour() {
		
		clockPaint.setColor(Color.RED);
		clockPaint.setStyle(Paint.Style.FILL);
		
		Path path = new Path();
		
		int r = VIEW_HEIGHT / 2, r1 = 2, r2 = 7;
		if (VIEW_HEIGHT > 32 && VIEW_HEIGHT <= 48) {
			r1 = 3; r2 = 11;
		} else if (VIEW_HEIGHT > 48 && VIEW_HEIGHT <= 64) {
			r1 = 3; r2 = 15;
		}
		// The hand is a kite: the points at r1 to the left, below and to the right of the center,
		// and a tip r2 above it.
		int x1 = r - r1;
		int y1 = r;
		int x2 = r;
		int y2 = r + r1;
		
		int x3 = r + r1;
		int y3 = r;
		
		int x4 = r;
		int y4 = r - r2;
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.lineTo(x4, y4);
		path.close();
		clockCanvas.drawPath(path, clockPaint);
		
		preFlag = 1;
		// The upright hand's box, found as the loop below finds it for the other positions.
		Mgetpix(x1/8*8, y4, ((x3 - x1/8*8)/8 + 1) * 8, y2 - y4);
		
		for (int i = 1; i <= 59; i++) {
			clockCanvas.drawColor(Color.GREEN);
			path.reset();
			// Each step is 6°, so 60 steps make one turn. Because screen y grows downward, the tip
			// (r + r2·sin, r − r2·cos) turns clockwise; for example, i = 15 puts it at (r + r2,
			// r), pointing right.
			double cos = Math.cos(i * Math.PI / 30);
			double sin = Math.sin(i * Math.PI / 30);
			x1 = (int) (r - r1 * cos);
			y1 = (int) (r - r1 * sin);
			x2 = (int) (r - r1 * sin);
			y2 = (int) (r + r1 * cos);

			x3 = (int) (r + r1 * cos);
			y3 = (int) (r + r1 * sin);

			x4 = (int) (r + r2 * sin);
			y4 = (int) (r - r2 * cos);
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			path.lineTo(x3, y3);
			path.lineTo(x4, y4);
			path.close();
			clockCanvas.drawPath(path, clockPaint);
			
			// bounding box of the hand, x aligned to whole bytes
			int min_x, min_y, height, width;
			min_x = MYUtils.min(x1, x2, x3, x4)/8*8;
			min_y = MYUtils.min(y1, y2, y3, y4);
			height = MYUtils.max(y1, y2, y3, y4) - min_y;
			// Width is rounded up to whole bytes. For example, x from 13 to 23 gives min_x = 8 and
			// width ((23 − 8)/8 + 1) × 8 = 16, covering columns 8 to 23.
			width = ((MYUtils.max(x1, x2, x3, x4) - min_x)/8 + 1) * 8;
			
			Mgetpix(min_x, min_y, width, height);
		}
		
	}

	/**
	 * Writes 60 minute-hand frames to LED.bin just like mdrawHour, but with a tail of length r2
	 * behind the center and a longer tip of length r3.
	 */
	private void mdrawMinute() {
		clockPaint.setColor(Color.RED);
		clockPaint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		int r = VIEW_HEIGHT / 2, r1 = 1, r2 = 3, r3 = 10;
		if (VIEW_HEIGHT > 32 && VIEW_HEIGHT <= 48) {
			r1 = 2; r2 = 4; r3 = 15;
		} else if (VIEW_HEIGHT > 48 && VIEW_HEIGHT <= 64) {
			r1 = 2; r2 = 4; r3 = 20;
		}
		
		int x1 = r - r1;
		int y1 = r;
		int x2 = r;
		int y2 = r + r2;
		
		int x3 = r + r1;
		int y3 = r;
		
		int x4 = r;
		int y4 = r - r3;
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.lineTo(x4, y4);
		path.close();
		clockCanvas.drawPath(path, clockPaint);
		
		preFlag = 1;
		Mgetpix(x1/8*8, y4, ((x3 - x1/8*8)/8 + 1) * 8, y2 - y4);
		for (int i = 1; i <= 59; i++) {
			clockCanvas.drawColor(Color.GREEN);
			path.reset();
			double cos = Math.cos(i * Math.PI / 30);
			double sin = Math.sin(i * Math.PI / 30);
			x1 = (int) (r - r1 * cos);
			y1 = (int) (r - r1 * sin);
			x2 = (int) (r - r2 * sin);
			y2 = (int) (r + r2 * cos);

			x3 = (int) (r + r1 * cos);
			y3 = (int) (r + r1 * sin);

			x4 = (int) (r + r3 * sin);
			y4 = (int) (r - r3 * cos);
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			path.lineTo(x3, y3);
			path.lineTo(x4, y4);
			path.close();
			clockCanvas.drawPath(path, clockPaint);
			
			// bounding box of the hand, x aligned to whole bytes
			int min_x, min_y, height, width;
			min_x = MYUtils.min(x1, x2, x3, x4)/8*8;
			min_y = MYUtils.min(y1, y2, y3, y4);
			height = MYUtils.max(y1, y2, y3, y4) - min_y;
			width = ((MYUtils.max(x1, x2, x3, x4) - min_x)/8 + 1) * 8;
			
			Mgetpix(min_x, min_y, width, height);
		}
	}

	/**
	 * Reads the given box from clockBitmap, packs it one bit per pixel like ClockGetPix, and
	 * appends it. The width is a multiple of 8 here, so the box fills whole bytes.
	 */
	private void Mgetpix(int left, int top, int width, int height) {
		int[] pix = new int[width * height];
		int count = 0 ;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int p = clockBitmap.getPixel(left + j, top + i);
				pix[count ++] = p;
			}
		}

		int len = pix.length;
		byte[] b = new byte[len/8];
		int j = 0;
		for(int i = 0; i < len; i++) {
			if(i > 7 && i % 8 == 0) {
				j++;
			}else {
				b[j] <<= 1;
			}
			if (pix[i] == Color.RED) {
				b[j] = (byte) (b[j] | 1);
			} else {
				b[j] = (byte) (b[j] & 254);
			}
		}
		
		try {
			if(preFlag == 1) {
				// RandomAccessFile.write(int) keeps only the low 8 bits, so each header value is
				// stored as a single byte, as calHandBytes reads it back.
				raf.write(left);
				raf.write(top);
				raf.write(width);
				raf.write(height);
				raf.write(b);
			}else {
				raf.write(b);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the 60 second-hand positions to LED.bin as 4-byte records (x1, y1, x2, y2) holding
	 * only the line endpoints, not pixels. This gives the 240 bytes that clockAddrData copies and
	 * copyCHM leaves out.
	 */
	private void mdrawSecond() {
		clockPaint.setColor(Color.RED);
		clockCanvas.drawColor(Color.GREEN);

		int r1 = 4, r2 = 10;
		if (VIEW_HEIGHT > 32 && VIEW_HEIGHT <= 48) {
			r1 = 6; r2 = 15;
		} else if (VIEW_HEIGHT > 48 && VIEW_HEIGHT <= 64) {
			r1 = 7; r2 = 20;
		}
		
		int r = VIEW_HEIGHT / 2;
		
		int x1 = r;
		int y1 = r + r1;
		int x2 = r;
		int y2 = r - r2;
		clockCanvas.drawLine(x1, y1, x2, y2, clockPaint);
		
		try {
			raf.write(x1);
			raf.write(y1);
			raf.write(x2);
			raf.write(y2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		for (int i = 1; i <= 59; i++) {
			clockCanvas.drawColor(Color.GREEN);
			double cos = Math.cos(i * Math.PI / 30);
			double sin = Math.sin(i * Math.PI / 30);
			x1 = (int) (r - r1 * sin);
			y1 = (int) (r + r1 * cos);
			x2 = (int) (r + r2 * sin);
			y2 = (int) (r - r2 * cos);
			clockCanvas.drawLine(x1, y1, x2, y2, clockPaint);
			
			try {
				raf.write(x1);
				raf.write(y1);
				raf.write(x2);
				raf.write(y2);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Rebuilds sum.bin from scratch. The clock part is read from LED.bin, so onDraw must have run
	 * with clockFlag non-zero since the last height change. Each step's offsets depend on the
	 * bytes before it, so the order is fixed. If a file cannot be opened, nothing is written.
	 */
	public void sendInfoInit() {
		try {
			fileNameSum = new File(FILE_NAME_SUM);
			if (fileNameSum.exists()) {
				fileNameSum.delete();
				raf1 = new RandomAccessFile(FILE_NAME_SUM, "rw");
			} else {
				raf1 = new RandomAccessFile(FILE_NAME_SUM, "rw");
			}
			// Rewinds LED.bin before it is read back for the clock section.
			raf.seek(0);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// infoPreInit seeks to offset 3 and leaves room for the length prefix that sumInit writes
		// last.
		infoPreInit();		
		screenInit();
		showInit();
		
		zoneAInit(1);
		infoAInit(1);
		
		int p1;
		try {
			// Points to just after zone 2's 30-byte block, where the text pixels begin. As
			// elsewhere, the value stored is the target offset minus one.
			p1 = (int) raf1.getFilePointer();
			raf1.writeInt(p1 + 4 + (30 - 1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		zoneAInit(2);
		infoAInit(2);
		
		try {
			p1 = (int) raf1.getFilePointer();
			// Points to just past the text pixel data, where the clock section starts, assuming
			// the packed data is informationWidth × informationHeight / 8 bytes long.
			raf1.writeInt(p1 + 4 + (informationWidth * informationHeight/ 8 - 1));
		} catch (IOException e) {
			e.printStackTrace();
		}

		info1();
		
		clockAInit();
		clockAddrData();

		endAndCheck();
		sumInit();
		
		try {
			raf1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void openFiles() {
		try {
			if (raf != null)
				raf.close();
			fileName = new File(FILE_NAME);
			if (fileName.exists()) {
				fileName.delete();
				raf = new RandomAccessFile(FILE_NAME, "rw");
			} else {
				raf = new RandomAccessFile(FILE_NAME, "rw");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes 15 header bytes from offset 3 to offset 18. Preference values are stored one byte
	 * each, and width and height as 2-byte big-endian values.
	 */
	private void infoPreInit() {
		try {
			raf1.seek(3);
			raf1.write(100);
			raf1.write(255);
			
			// 17 is the next section's offset, 18, minus one, the pointer convention used
			// throughout sum.bin.
			raf1.writeInt(17);
			
			raf1.writeChar(VIEW_WIDTH);
			raf1.writeChar(VIEW_HEIGHT);
			
			raf1.write(preferences.getInt("color", 0));
			raf1.write(preferences.getInt("OE", 1));
			raf1.write(preferences.getInt("data", 0));
			raf1.write(preferences.getInt("scan", 1));
			raf1.write(1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void screenInit() {
		try {
			raf1.write(1);
			// This block spans offsets 18 to 22, so 22 is the next section's offset, 23, minus
			// one.
			raf1.writeInt(22);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starting at offset 23, writes the zone count, a zero byte and two pointers, then skips 9
	 * bytes so that zone 1 starts at 42. With two zones, the first pointer is 25 + 9 + 8 − 1 = 41.
	 * The second is 29 + 4 + 9 + 30 − 1 = 71, one before zone 2 at 72.
	 */
	private void showInit() {
		try {
			raf1.write(zoneCount);
			raf1.write(0x00);

			int p1 = (int) raf1.getFilePointer();
			raf1.writeInt(p1 + 9 + zoneCount * 4 - 1);
			p1 = (int) raf1.getFilePointer();
			raf1.writeInt(p1 + 4 + 9 + 17 + 13 - 1);
			
			p1 = (int) raf1.getFilePointer();
			raf1.seek(p1 + 9);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a zone's 17-byte block: the zone number, four 16-bit values, two bytes, two skipped
	 * bytes, and a pointer to the byte just after it, where the infoAInit data follows.
	 */
	private void zoneAInit(int zone) {
		try {
			raf1.write(zone);
			if(zone == 1) {
				raf1.writeChar(VIEW_WIDTH - VIEW_HEIGHT);
				raf1.writeChar(VIEW_HEIGHT);
				if (clockFlag == 1) {
					raf1.writeChar(VIEW_WIDTH);
				} else {
					raf1.writeChar(VIEW_WIDTH - VIEW_HEIGHT);
				}
				raf1.writeChar(0);
			}else {
				raf1.writeChar(VIEW_HEIGHT);
				raf1.writeChar(VIEW_HEIGHT);
				if (clockFlag == 1) {
					raf1.writeChar(VIEW_HEIGHT);
				} else {
					raf1.writeChar(VIEW_WIDTH);
				}
				raf1.writeChar(0);
			}
			raf1.write(1);
			raf1.write(preferences.getInt("border", 0));
			
			int p1 = (int) raf1.getFilePointer();
			raf1.seek(p1 + 2);
			
			p1 = (int) raf1.getFilePointer();
			raf1.writeInt(p1 + 4 - 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the 9-byte text block for a zone: show, speed and stop from preferences, two fixed
	 * bytes, then a 16-bit size pair. Zone 1 takes its size from preferences, and zone 2 takes the
	 * square clock size.
	 */
	private void infoAInit(int zone) {
		try {
			raf1.write(preferences.getInt("show", 19));
			raf1.write(preferences.getInt("speed", 5));
			raf1.write(preferences.getInt("stop", 0));
			raf1.write(19);
			raf1.write(19);
			
			if(zone == 1) {
				raf1.writeChar((preferences.getInt("informationW", 32)));
				raf1.writeChar((preferences.getInt("informationH", 32)));
				Log.i(TAG, "=========informationW = " + preferences.getInt("informationW", 32));
				Log.i(TAG, "=========informationH = " + preferences.getInt("informationH", 32));
			} else {
				raf1.writeChar(VIEW_HEIGHT);
				raf1.writeChar(VIEW_HEIGHT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	int[] pixels;
	/**
	 * Writes the packed text pixels, taking the layout and page order from getBitmapPixle.
	 */
	private void info1() {
		try {
			raf1.write(MYUtils.MyGetPix(getBitmapPixle()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a pointer to the end of a 34-byte block followed by four fixed bytes, then seeks past
	 * the rest of the block.
	 */
	private void clockAInit() {
		int p1;
		try {
			p1 = (int) raf1.getFilePointer();
			raf1.writeInt(p1 + 34 - 1);
			raf1.write(1);
			raf1.write(1);
			raf1.write(1);
			raf1.write(0x00);
			
			raf1.seek(p1 + 34);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the clock section. 720 is the 120 four-byte hand addresses plus the 240 second-record
	 * bytes, so the first address points to the first hand frame, which sits after those and after
	 * the face bitmap.
	 */
	private void clockAddrData() {
		int p1, value, sum = 0, i;
		int clockDataSum = VIEW_HEIGHT * VIEW_HEIGHT / 8;
		try {
			p1 = (int) raf1.getFilePointer();
			value = p1 + 720 + clockDataSum - 1;
			raf1.writeInt(value);
		
			// skip the clock face, then write one address per hand frame
			raf.seek(clockDataSum);
			// The first address is already written, so 119 more follow. Each adds the size of the
			// frame before it, so address i is hand frame i, the hour frames followed by the
			// minute frames.
			for (i = 1; i <= 119; i++) {
				sum = calHandBytes();
				value += sum;
				raf1.writeInt(value);
			}
			
			p1 = (int) raf.getFilePointer();
			// Moves LED.bin forward by the last measured frame size to reach the second-hand
			// records, then copies all 240 bytes.
			raf.seek(p1 + sum);
			for (i = 1; i <= 80 * 3; i++) {
				raf1.write(raf.read());
			}
			copyCHM();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// skips one hand frame (4 header bytes plus bitmap) and returns its size
	private int calHandBytes() {
		int temp = 0, sum = 0;
		try {
			raf.read();
			raf.read();
			// Reads the header's width and height bytes; their product over 8 is the frame's
			// bitmap size, since the width is a multiple of 8.
			temp = raf.read() * raf.read();
			sum = temp / 8;

			temp = (int) raf.getFilePointer();
			raf.seek(temp + sum);
		} catch (IOException e) {
			e.printStackTrace();
		}


		return sum + 4;
	}
	
	/**
	 * Copies the face bitmap and all 120 hand frames, that is, LED.bin up to its last 240 bytes,
	 * straight after the second records.
	 */
	private void copyCHM() {
		int len, i;
		try {
			raf.seek(0);
			len = (int) (raf.length() - 80 * 3);
			for (i = 0; i < len; i++) {
				raf1.write(raf.read());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes an end byte of 4, then sums every unsigned byte from offset 3 to the end, including
	 * that end byte, and appends the sum as a 4-byte big-endian int. The 3-byte length prefix is
	 * left out of the sum.
	 */
	private void endAndCheck() {
		int sum = 0, temp = 0;
		try {
			raf1.write(4);
			
			raf1.seek(3);
			int length = (int) raf1.length();
			for(int i = 4; i <= length; i++) {
				temp = raf1.read();
				sum += temp;
			}
			Log.i(TAG, "sum = " + sum);
			raf1.writeInt(sum);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// writes the payload length as three big-endian bytes at the start
	private void sumInit() {
		int p1;
		try {
			p1 = (int) raf1.getFilePointer();
			raf1.seek(0);
			
			// Must run after endAndCheck, because it measures the finished file. For example, a
			// file of 5003 bytes gives 5000 = 0x001388, written as 0x00, 0x13, 0x88.
			raf1.write((p1 - 3) >> 16);
			raf1.write((p1 - 3) >> 8);
			raf1.write((p1 - 3));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int mGetWidth() {
		return VIEW_WIDTH;
	}
	
	/**
	 * Text-area width: the panel width minus the clock square when a clock is shown.
	 */
	public int mGetWidthA() {
		if (clockFlag != 0) {
			return VIEW_WIDTH - VIEW_HEIGHT;
		} else {
			return VIEW_WIDTH;
		}
	}
	
	public int mGetHeight() {
		return VIEW_HEIGHT;
	}

	public void mSetWidth(int width) {
		VIEW_WIDTH = width;
	}

	/**
	 * Flags LED.bin for rebuild on the next draw; setH does not. The clock needs a height of 32
	 * or more, so a lower height turns it off.
	 */
	public void mSetHeight(int height) {
		VIEW_HEIGHT = height;
		if (height < 32)
			clockFlag = 0;
		heightChangeFlag = true;
	}
	
	public void setPaintColor(int position) {
		switch (position) {
		case 0:
			mpaint.setColor(Color.RED);
			break;
		case 1:
			mpaint.setColor(Color.GREEN);
			break;
		case 2:
			mpaint.setColor(Color.YELLOW);
			break;
		default:
			break;
		}
	}

	public int getInformationW() {
		return informationWidth;
	}

	public int getInformationH() {
		return informationHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Centers the preview on the touch point. Only touches right of VIEW_WIDTH/2 + 15 are
		// accepted, which keeps v_x above 15, and every touch triggers a redraw.
		if (event.getY() > 15 && event.getX() > VIEW_WIDTH / 2 + 15) {
			v_x = event.getX() - VIEW_WIDTH / 2;
			v_y = event.getY() - VIEW_HEIGHT / 2;
		}

		invalidate();
		return super.onTouchEvent(event);
	}
}
