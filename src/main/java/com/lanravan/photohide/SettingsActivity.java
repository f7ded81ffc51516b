/*
 * Edits and stores the blur size, kept in the static field blurSize. loadSettings fills it from
 * private SharedPreferences, using 15 when nothing is stored, and is called both here and by
 * MainActivity at startup. The seek bar changes the field as it moves, and Save commits it before
 * the screen closes.
 */
package com.lanravan.photohide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

public class SettingsActivity extends Activity  implements SeekBar.OnSeekBarChangeListener,View.OnClickListener {

	private final static String C_KEY="lanravan.photohide.settings";
	/**
	 * Lower bound applied to the bar's value: progress 2 gives 5, and progress 20 gives 20.
	 */
	private static final int minBlurSize = 5;
	
	/**
	 * The initial 12 is replaced whenever loadSettings runs.
	 */
	public static int blurSize=12;
	private SeekBar seekBarBlur;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        seekBarBlur=(SeekBar)findViewById(R.id.seekBarBlur);
        seekBarBlur.setOnSeekBarChangeListener(this);
        ImageButton btnBack=(ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        Button btnSave=(Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        
        loadSettings(this.getApplicationContext());
        
        // The bar starts at the value just loaded.
        seekBarBlur.setProgress(SettingsActivity.blurSize);
    }
    
    public static void loadSettings(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(C_KEY, Context.MODE_PRIVATE);
    	blurSize=settings.getInt("blurSize", 15);
    }
    
    private void saveSettings()
    {
    	SharedPreferences settings = getApplicationContext().getSharedPreferences(C_KEY, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("blurSize", blurSize);    	

    	// commit writes synchronously, so the value is stored before finish runs.
    	editor.commit();
    }

	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.btnSave:
			saveSettings();
			setResult(Activity.RESULT_OK);
			break;
		case R.id.btnBack:
			setResult(Activity.RESULT_CANCELED);
			break;
		}
		
		// Both buttons close the screen. Back stores nothing, but the static blurSize keeps the
		// bar's last value until loadSettings next runs.
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		{
			blurSize=Math.max(minBlurSize, progress);
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}
}
