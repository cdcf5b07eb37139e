/*
 * Tests drive the puzzle activity under Robolectric through its real views, menu and dialogs, and
 * read the game back through the drawing thread's saved state and isSolved. Each test starts from
 * a freshly launched activity with the static win flag cleared, because Main's settings and flags
 * are static fields that outlive any one activity. Helpers turn a place index into a touch at the
 * centre of its cell and count timer threads by name, so tests can check that touches, mixing,
 * picture stepping, difficulty and lifecycle changes keep or replace the game.
 */
package MelteLix.puzzle.NEW2012YEAR;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void launch() {
		// PlayWin is static, so a win in an earlier test would otherwise leak into this one.
		Main.PlayWin = false;
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	private PuzzleView puzzle() {
		return main.findViewById(R.id.puzzle);
	}

	/**
	 * saveState stores a clone of the arrangement, so the returned array does not follow later
	 * moves; index is a place and the value the piece drawn there.
	 */
	private int[] pieces() {
		Bundle state = new Bundle();
		puzzle().getThread().saveState(state);
		return state.getIntArray("PuzzlePieces");
	}

	private boolean solved() {
		return puzzle().getThread().isSolved();
	}

	/**
	 * For place 5 on a 3x3 grid, x is 2.5 thirds of the width and y 1.5 thirds of the height,
	 * which touch maps back to row 1 times 3 plus column 2, place 5.
	 */
	private void touch(int place) {
		PuzzleView view = puzzle();
		float x = (place % Main.ColPref + 0.5f) * view.getWidth() / Main.ColPref;
		float y = (place / Main.ColPref + 0.5f) * view.getHeight() / Main.RowPref;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/**
	 * java.util.Timer names its unnamed threads with this prefix.
	 */
	private long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/**
	 * Index 0 gives a 2x2 grid and index 3 a 5x5 one, as the tests below check.
	 */
	private void chooseDifficulty(int which) {
		shadowOf(main).clickMenuItem(R.id.setting);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
	}

	@Test
	public void startsAMixedThreeByThreePuzzleOfTheFirstPicture() {
		assertEquals(3, Main.RowPref);
		assertEquals(3, Main.ColPref);
		assertEquals(R.drawable.p1, Main.ActiveImage);
		assertEquals(9, pieces().length);
		assertFalse(solved());
		for (int id : new int[] { R.id.show, R.id.mix, R.id.prev, R.id.next })
			assertTrue(main.findViewById(id).isShown());
		LinearLayout banner = main.findViewById(R.id.linearLayout);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertFalse(main.pdialog.isShowing());
	}

	@Test
	public void touchesSolveThePuzzleAndTheWinSoundPlaysOnce() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://MelteLix.puzzle.NEW2012YEAR/" + R.raw.win),
				new ShadowMediaPlayer.MediaInfo());
		// Every Main's timer polls the static flag, so the player is caught as it is made.
		MediaPlayer[] sound = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
		// Each pass finds where the piece for this place sits and swaps it in with two touches;
		// earlier places already hold their own pieces, so after nine passes all are in place.
		for (int place = 0; place < 9; place++) {
			int from = 0;
			while (pieces()[from] != place)
				from++;
			if( from != place ) {
				touch(from);
				touch(place);
			}
		}
		assertTrue(solved());
		assertTrue(Main.PlayWin);
		// touch returns at once on a solved puzzle, so these taps neither mark nor swap.
		touch(0);
		touch(1);
		assertTrue("a solved puzzle takes no more touches", solved());
		// Polls up to 30 times, about three seconds, idling the main looper so work posted to it
		// can run and create the player.
		for (int i = 0; i < 30 && sound[0] == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(Main.PlayWin);
		assertTrue(sound[0].isPlaying());
	}

	@Test
	public void mixGivesANewArrangementThatIsNeverSolved() {
		int[] before = pieces();
		main.findViewById(R.id.mix).performClick();
		assertFalse(Arrays.equals(before, pieces()));
		// A 2x2 grid has only 24 arrangements, so 200 mixes would almost surely reach the solved
		// one if RandomizePart allowed it.
		chooseDifficulty(0);
		for (int i = 0; i < 200; i++) {
			main.findViewById(R.id.mix).performClick();
			assertFalse(solved());
		}
	}

	@Test
	public void prevAndNextClampAtTheEndsAndLoadThePicture() {
		main.findViewById(R.id.prev).performClick();
		assertEquals(0, Main.ActiveInd);
		for (int i = 0; i < 30; i++)
			main.findViewById(R.id.next).performClick();
		// Thirty clicks stop at index 27, so next clamps at the last picture.
		assertEquals(27, Main.ActiveInd);
		assertEquals(R.drawable.p28, Main.ActiveImage);
		// sameAs compares pixels, so the thread's bitmap must match p28 and differ from its
		// neighbour p27.
		assertTrue(BitmapFactory.decodeResource(main.getResources(), R.drawable.p28).sameAs(puzzle().getThread().mPicture));
		assertFalse(BitmapFactory.decodeResource(main.getResources(), R.drawable.p27).sameAs(puzzle().getThread().mPicture));
		assertFalse(solved());
	}

	@Test
	public void showDisplaysTheCurrentPictureAndATapClosesIt() {
		main.findViewById(R.id.next).performClick();
		main.findViewById(R.id.show).performClick();
		assertTrue(Main.dialog.isShowing());
		ImageView image = Main.dialog.findViewById(R.id.Image1);
		assertEquals(R.drawable.p2, shadowOf(image.getDrawable()).getCreatedFromResId());
		image.performClick();
		assertFalse(Main.dialog.isShowing());
	}

	@Test
	public void difficultyChoiceIsAppliedAndKeptByANewLaunch() {
		chooseDifficulty(3);
		assertEquals(5, Main.RowPref);
		assertEquals(5, Main.ColPref);
		assertEquals(25, pieces().length);
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(5, Main.RowPref);
		assertEquals(25, pieces().length);
	}

	@Test
	public void exitFinishesTheActivity() {
		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void failedBannerFallsBackToMobclixWithTheIdOfTheSameLayoutPass() {
		// Two log lines are expected, the second ending with the activity's fallback id, whose
		// last character matches the banner id's.
		chooseDifficulty(2);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Mobclix");
		assertEquals(2, logs.size());
		assertTrue(logs.get(1).msg.endsWith(" " + main.MobClixId));
		assertEquals(main.AdMobId.charAt(main.AdMobId.length() - 1), main.MobClixId.charAt(main.MobClixId.length() - 1));
	}

	@Test
	public void pauseAndTheSurfaceReturningKeepTheGame() throws Exception {
		int[] before = pieces();
		PuzzleView view = puzzle();
		// Calling surfaceCreated by hand starts the drawing thread; the destroy and create pair
		// that follows must only pause and resume it, since starting a Thread twice throws
		// IllegalThreadStateException.
		view.surfaceCreated(view.getHolder());
		controller.pause();
		view.surfaceDestroyed(view.getHolder());
		view.surfaceCreated(view.getHolder());
		controller.resume();
		assertArrayEquals(before, pieces());
		Thread.sleep(200);
		// After drawing, run waits for the next change, which Thread reports as WAITING.
		assertEquals("the drawing thread waits for work", Thread.State.WAITING, view.getThread().getState());
	}

	@Test
	public void recreatedActivityKeepsTheGameAndAnotherGridBeginsANewOne() throws Exception {
		int[] before = pieces();
		long timers = timerThreads();
		// The arrangement must survive recreation, which only happens when the saved pieces fit
		// the current 3x3 grid.
		controller.recreate();
		main = controller.get();
		assertArrayEquals(before, pieces());
		// Gives the destroyed activity's timer thread up to two seconds to end.
		for (int i = 0; i < 20 && timerThreads() > timers; i++)
			Thread.sleep(100);
		assertEquals("the destroyed activity's timer ends", timers, timerThreads());
		PuzzleView view = puzzle();
		view.surfaceCreated(view.getHolder());
		// The old view's detach interrupts its thread, which leaves run through the
		// InterruptedException catch, so join returns before its two second limit.
		chooseDifficulty(0);
		assertEquals(4, pieces().length);
		view.getThread().join(2000);
		assertFalse("the replaced view's thread ends", view.getThread().isAlive());
	}
}
