/*
 * Hosts a picture puzzle screen: it loads the screen size and the saved grid size into static
 * fields, picks the first of a fixed list of images, and builds a full-image tip dialog. It then
 * inflates the puzzle layout, adds a banner ad, wires the show, mix, prev and next buttons, and
 * starts or restores the PuzzleView's drawing thread. A Timer fires every 500 ms and posts
 * Timer_Tick to the UI thread, which plays the win sound once whenever the static PlayWin flag is
 * set. The options menu rewrites the grid size in SharedPreferences and rebuilds the whole view so
 * the new size takes effect.
 */
package MelteLix.puzzle.NEW2012YEAR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclix.android.sdk.Mobclix;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity implements AdListener  {    	
	
	private PuzzleView mPuzzleView;
	private PuzzleView.PuzzleThread mPuzzleThread;
	private Bundle mSavedInstanceState;
	private Timer myTimer;
	/**
	 * Image resources in display order; ActiveInd indexes this 28-entry array and ActiveImage
	 * holds the resource at that index, so the valid index range is 0 to 27.
	 */
	public static Integer[] Imgid = {
    	R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5, R.drawable.p6, R.drawable.p7, R.drawable.p8, R.drawable.p9, R.drawable.p10,
    	R.drawable.p11, R.drawable.p12, R.drawable.p13, R.drawable.p14, R.drawable.p15, R.drawable.p16, R.drawable.p17, R.drawable.p18, R.drawable.p19, R.drawable.p20,
    	R.drawable.p21, R.drawable.p22, R.drawable.p23, R.drawable.p24, R.drawable.p25, R.drawable.p26, R.drawable.p27, R.drawable.p28		
    			};

    public static final String PREFS_NAME = "DemoPuzzlePrefsFile";
    /**
     * Grid rows and columns, loaded from preferences with a default of 3 and rewritten whenever
     * the difficulty menu is used.
     */
    public static int RowPref;
    public static int ColPref;
    public static int ActiveImage;
    public static int ActiveInd = 0;
    public static DisplayMetrics dm;
    public static int ScreenHeight;
    public static boolean ActiveImageChanged = false;
    /**
     * Checked on every timer tick; when it is true, the tick clears it and plays the win sound, so
     * each true value produces a single play.
     */
    public static boolean PlayWin = false;
    public static boolean SettingChange = false;
	ProgressDialog pdialog;
	static ImageView imgFill;
	static Dialog dialog;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    
    
	MediaPlayer sound;
	View myView;
	
	String MobClixId;
	String AdMobId;
	int ScreenWidth;
	
	private Button mixButton;
	private Button prevButton;
	private Button nextButton;
	private Button showButton;
	
	/**
	 * Runs on the UI thread about every 500 ms. It releases the previous MediaPlayer before
	 * creating a new one, so at most one player from this class is held at a time.
	 * MediaPlayer.create can return null, which is why both calls on sound are guarded.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			
			if( ActiveImageChanged ) {
				ActiveImageChanged = false;
			}
			
			if( PlayWin ) {
				PlayWin = false;
				if( sound != null )
					sound.release();
				sound = MediaPlayer.create(PuzzleView.GetContext(), R.raw.win);
				if( sound != null )
					sound.start();
			}
			
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stays on screen until the end of switchToPuzzleView, which dismisses it.
        pdialog = ProgressDialog.show(this, "", "Please wait for few seconds...", true);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
      
        ScreenHeight = dm.heightPixels;
        ScreenWidth = dm.widthPixels;
        Log.d("Puzzle Draw", "ScreenHeight = " + ScreenHeight + ", ScreenWidth = " + ScreenWidth + "\n");
		mSavedInstanceState = savedInstanceState;
		
        // Must run before any setContentView call, and the first such call is in
        // switchToPuzzleView at the end of onCreate; requesting it later throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
     
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = settings.edit();
        RowPref = settings.getInt("RowNumber", 3);
        ColPref = settings.getInt("ColNumber", 3);
        
		ActiveInd = 0;
		// The image always starts at the first entry on creation; the index is not read from
		// preferences.
		ActiveImage = Imgid[ActiveInd];
        
		myTimer = new Timer();
		// First run is immediate, then every 500 ms. The timer runs on its own thread, so
		// TimerMethod posts the work to the UI thread instead of touching views here; onDestroy
		// cancels it.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() { TimerMethod(); }
			}, 0, 500);
			
		// A single dialog is kept in a static field so the static ShowDialog can reach it; tapping
		// its image closes it.
		dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.show_tip);
        
        imgFill = (ImageView)dialog.findViewById(R.id.Image1);
        imgFill.setOnClickListener(new View.OnClickListener() {
        	@Override
        		public void onClick(View v) {
        			dialog.dismiss();
        	}        		
		});

		switchToPuzzleView();

    }
    
    /*
     * AdView lifecycle methods
     */
    
    public void onReceiveAd(Ad ad) {
      }

    /**
     * When the banner fails to load, Mobclix is started with the id chosen in the most recent
     * switchToPuzzleView call.
     */
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
     
      //TRYING MOBCLIX REQUEST
      Mobclix.onCreateWithApplicationId(this, MobClixId);      
      
      Log.d("AD LOG::", "failed to receive ad (" + errorCode + ")");
    }

    @Override
    public void onPresentScreen(Ad ad) {
      }

    @Override
    public void onDismissScreen(Ad ad) {
     }

    @Override
    public void onLeaveApplication(Ad ad) {
     }



    
    
	/**
	 * Callers set ActiveImage first; the puzzle thread then loads the picture from that value.
	 */
	private void changePuzzleView() {
	    		
		mPuzzleView.getThread().ChangePicture(PuzzleView.MyContext);
	}

	/**
	 * Called from onCreate and again after each difficulty change. Each call re-inflates the
	 * layout, so it yields a new PuzzleView, a new thread and a new AdView.
	 */
	private void switchToPuzzleView() {
		
		Log.d("Puzzle Draw switchToPuzzleView", "HEAP SIZE = " + Debug.getNativeHeapSize() + "\n");
		
		setContentView(R.layout.puzzle_layout);         
        
        Random rand = new Random();
        // nextInt(100) returns 0 to 99, so values 0 to 29 (about 30 percent of calls) pick the
        // first id pair and the rest pick the second.
        int iRand = rand.nextInt(100);
        if( iRand < 30 ) {
        	MobClixId = "MOBCLIX_APP_ID_1";
        	AdMobId = "ADMOB_PUBLISHER_ID_1";
        } else {
        	MobClixId = "MOBCLIX_APP_ID_2";        	
        	AdMobId = "ADMOB_PUBLISHER_ID_2";
        }
            
        /////////ADVERTISEMENT
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout);
        AdView adView = new AdView(this, AdSize.BANNER, AdMobId);
        adView.setAdListener(this);
        layout.addView(adView);        
        // setTesting(true) asks the ad service for test ads.
        adView.loadAd(new AdRequest() 
        .setTesting(true)
        ); 
        
		showButton = (Button)findViewById(R.id.show);        
		mixButton = (Button)findViewById(R.id.mix);
		prevButton = (Button)findViewById(R.id.prev);
		nextButton = (Button)findViewById(R.id.next);
		
		showButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowDialog();
			}
		});
		
		mixButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPuzzleView.getThread().RandomizePart();
			}
		});
		
		prevButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At index 0 the index stays at 0, but the same image is still reloaded.
				if( (ActiveInd - 1) >= 0 )
					ActiveInd--;
				ActiveImage = Imgid[ActiveInd];
				changePuzzleView();
			}
		});
		
		nextButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At the last index (27) the index stays put and the current image is reloaded.
				if( (ActiveInd + 1) < Imgid.length )
					ActiveInd++;
				ActiveImage = Imgid[ActiveInd];
				changePuzzleView();
			}
		});
		
		mPuzzleView = (PuzzleView) findViewById(R.id.puzzle);
          
		mPuzzleThread = mPuzzleView.getThread(); 		
		// The bundle tested here is the one onCreate received, and it is reused for every rebuild
		// of the view.
		if (mSavedInstanceState == null) {
			mPuzzleThread.setState(PuzzleView.PuzzleThread.STATE_RUNNING);
			Log.w(this.getClass().getName(), "SIS is null");      
		} else {
			mPuzzleThread.restoreState(mSavedInstanceState);
			Log.w(this.getClass().getName(), "SIS is nonnull");      
		}        
        
		pdialog.dismiss();
		
	}
            
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the thread of the current view; onResume does nothing beyond the base call.
        mPuzzleView.getThread().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no more ticks are posted once the activity is gone.
        myTimer.cancel();
    }

    /**
     * Notification that something is about to happen, to give the Activity a
     * chance to save state.
     * 
     * @param outState a Bundle into which this Activity should save its state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The thread reference is null until switchToPuzzleView has run.
        if( mPuzzleThread != null ) {
        	mPuzzleThread.saveState(outState);
        	Log.w(this.getClass().getName(), "SIS called");      
        }
    }
    
    /**
     * Moves the work from the Timer thread onto the UI thread, where views and MediaPlayer calls
     * belong.
     */
    private void TimerMethod() {		
   		this.runOnUiThread(Timer_Tick);		
   	}
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return true;
	}

    
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch(item.getItemId())
    	{
    	case R.id.setting:
    	
    		new AlertDialog.Builder(Main.this)
    		.setTitle(R.string.difficulty_title)
    		.setItems(R.array.difficulty, new DialogInterface.OnClickListener() {
    			@Override
    		    public void onClick(DialogInterface dialog, int which) {
    				
    		        // The selected index maps to an n by n grid where n = which + 2; for example,
    		        // index 3 gives 5 by 5. An index outside 0 to 7 leaves the stored size
    		        // unchanged.
    		        switch (which){
    		        case 0: 
    		        	editor.putInt("RowNumber", 2);
    		        	editor.putInt("ColNumber", 2);
    		        	break;
    		        	
    		        case 1: 
    		        	editor.putInt("RowNumber", 3);
    		        	editor.putInt("ColNumber", 3);
    		        	break;
    		        	
    		        case 2: 
    		        	editor.putInt("RowNumber", 4);
    		        	editor.putInt("ColNumber", 4);
    		        	break;
    		        	
    		        case 3: 
    		        	editor.putInt("RowNumber", 5);
    		        	editor.putInt("ColNumber", 5);
    		        	break;
    		        	
    		        case 4: 
    		        	editor.putInt("RowNumber", 6);
    		        	editor.putInt("ColNumber", 6);
    		        	break;

    		        case 5: 
    		        	editor.putInt("RowNumber", 7);
    		        	editor.putInt("ColNumber", 7);
    		        	break;
    		        	
    		        case 6: 
    		        	editor.putInt("RowNumber", 8);
    		        	editor.putInt("ColNumber", 8);
    		        	break;
    		        	
    		        case 7: 
    		        	editor.putInt("RowNumber", 9);
    		        	editor.putInt("ColNumber", 9);
    		        	break;
    		        	
    		        
    		        } 
    		        
    		        // Commit the edits!
    				editor.commit();
    				
    		        // Reads the committed values back into the statics; the default of 3 applies
    		        // only if a key was never stored.
    		        RowPref = settings.getInt("RowNumber", 3);
    		        ColPref = settings.getInt("ColNumber", 3);
    		        		        	
    		        // Rebuilding the view makes the new grid size take effect at once.
    		        switchToPuzzleView();  
    		        
    		    }
    			
    		})
    		.show();
    		break;
    	
    	case R.id.exit:
    		finish();
    		// Finishing alone can leave the process running; killing it also resets the static
    		// fields to their defaults on the next launch.
    		android.os.Process.killProcess(android.os.Process.myPid()); 
    		break;
      
    	default:
    		// Returning false lets other handlers process items this menu does not handle.
    		return false;
    	}
    	return true;
    }
	
	/**
	 * Needs onCreate to have built dialog and imgFill first; it shows the whole current image in
	 * the tip dialog.
	 */
	public static void ShowDialog() {
					
		imgFill.setImageResource(ActiveImage);		
		dialog.show();		
	}

}
