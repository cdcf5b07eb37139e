package MelteLix.puzzle.NEW2012YEAR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

/**
 * The puzzle: Main.ActiveImage cut into Main.RowPref x Main.ColPref pieces. Touches run on the
 * UI thread; PuzzleThread draws whenever the game changes while the surface is there.
 */
public class PuzzleView extends SurfaceView implements SurfaceHolder.Callback {

	public static Context MyContext;
	private PuzzleThread thread;

	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MyContext = context;
		getHolder().addCallback(this);
		thread = new PuzzleThread(getHolder());
	}

	public static Context GetContext() {
		return MyContext;
	}

	public PuzzleThread getThread() {
		return thread;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if( event.getAction() == MotionEvent.ACTION_DOWN )
			thread.touch(event.getX(), event.getY());
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (thread) {
			thread.mRun = true;
			thread.redraw();
		}
		// The thread is started once and waits while the surface is away.
		if( thread.getState() == Thread.State.NEW )
			thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.redraw();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.pause();
	}

	/** A view that leaves its window, replaced or with its activity destroyed, ends its thread. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thread.interrupt();
	}

	public class PuzzleThread extends Thread {
		/** The state that begins a game with the current picture mixed. */
		public static final int STATE_RUNNING = 3;
		private static final String KEY_PIECES = "PuzzlePieces";

		private SurfaceHolder mSurfaceHolder;
		private Paint mMarkPaint = new Paint();
		private Random mRandom = new Random();
		Bitmap mPicture;
		private int mRows, mCols;
		/** mPieces[place] is the piece drawn at that place; solved when each piece is at its own. */
		private int[] mPieces;
		private int mMarked = -1;
		private boolean mRun, mDirty;

		public PuzzleThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
			mMarkPaint.setColor(Color.YELLOW);
			mMarkPaint.setStyle(Paint.Style.STROKE);
			mMarkPaint.setStrokeWidth(6);
		}

		public void setState(int mode) {
			if( mode == STATE_RUNNING )
				ChangePicture(MyContext);
		}

		public synchronized void ChangePicture(Context context) {
			load(context);
			RandomizePart();
		}

		/** Mixes the pieces again, never into the solved order. */
		public synchronized void RandomizePart() {
			do {
				for (int i = mPieces.length - 1; i > 0; i--) {
					int j = mRandom.nextInt(i + 1);
					int piece = mPieces[i];
					mPieces[i] = mPieces[j];
					mPieces[j] = piece;
				}
			} while (isSolved());
			mMarked = -1;
			redraw();
		}

		public synchronized void pause() {
			mRun = false;
		}

		public synchronized void saveState(Bundle map) {
			map.putIntArray(KEY_PIECES, mPieces.clone());
		}

		/** A saved game that does not fit the current grid begins a new game instead. */
		public synchronized void restoreState(Bundle savedState) {
			int[] pieces = savedState.getIntArray(KEY_PIECES);
			if( pieces == null || pieces.length != Main.RowPref * Main.ColPref ) {
				setState(STATE_RUNNING);
				return;
			}
			load(MyContext);
			mPieces = pieces.clone();
			redraw();
		}

		private void load(Context context) {
			mPicture = BitmapFactory.decodeResource(context.getResources(), Main.ActiveImage);
			mRows = Main.RowPref;
			mCols = Main.ColPref;
			mPieces = new int[mRows * mCols];
			for (int i = 0; i < mPieces.length; i++)
				mPieces[i] = i;
		}

		synchronized boolean isSolved() {
			for (int i = 0; i < mPieces.length; i++)
				if( mPieces[i] != i )
					return false;
			return true;
		}

		/** The first touch marks a piece, a touch on another swaps the two, on the same unmarks it. */
		synchronized void touch(float x, float y) {
			if( isSolved() )
				return;
			int place = (int) (y * mRows / getHeight()) * mCols + (int) (x * mCols / getWidth());
			if( mMarked < 0 ) {
				mMarked = place;
			} else {
				int piece = mPieces[place];
				mPieces[place] = mPieces[mMarked];
				mPieces[mMarked] = piece;
				mMarked = -1;
				if( isSolved() )
					Main.PlayWin = true;
			}
			redraw();
		}

		synchronized void redraw() {
			mDirty = true;
			notify();
		}

		/** Draws each change while the surface is there; it holds the game's lock except while it waits. */
		@Override
		public synchronized void run() {
			try {
				while (true) {
					while (!mRun || !mDirty)
						wait();
					mDirty = false;
					Canvas c = mSurfaceHolder.lockCanvas();
					if( c != null ) {
						doDraw(c);
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			} catch (InterruptedException e) {
				// Interrupted once the view leaves its window; the thread ends.
			}
		}

		private void doDraw(Canvas canvas) {
			float w = (float) getWidth() / mCols, h = (float) getHeight() / mRows;
			int pw = mPicture.getWidth() / mCols, ph = mPicture.getHeight() / mRows;
			canvas.drawColor(Color.BLACK);
			for (int place = 0; place < mPieces.length; place++) {
				int row = place / mCols, col = place % mCols;
				int pr = mPieces[place] / mCols, pc = mPieces[place] % mCols;
				RectF dst = new RectF(col * w, row * h, (col + 1) * w, (row + 1) * h);
				canvas.drawBitmap(mPicture, new Rect(pc * pw, pr * ph, (pc + 1) * pw, (pr + 1) * ph), dst, null);
				if( place == mMarked )
					canvas.drawRect(dst, mMarkPaint);
			}
		}
	}
}
