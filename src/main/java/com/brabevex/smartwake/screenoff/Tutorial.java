/*
 * Shows a full-screen intro page whose image, text and button start hidden and are then revealed
 * by a chained animation that begins 500 ms after onCreate. The button's touch handler drives the
 * flow: while the "eula" preference is false it shows the Eula dialog, and after that it records
 * "tut_3", opens FeaturesActivity and finishes. setButtonText keeps the label in step with "eula"
 * on resume, after activity results and, while the activity is resumed, whenever that key changes.
 * A separate chain asks for overlay permission on API 23+ and then for notification listener
 * access, with the second step started from onActivityResult.
 */
package com.brabevex.smartwake.screenoff;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Tutorial extends Activity implements
SharedPreferences.OnSharedPreferenceChangeListener  {


Button btn2;
	private Bitmap mBitmap;
	ImageView mImageView = null;
	TextView text1 = null;
	TextView text2 = null;
	/**
	 * Created on the main thread during construction, so the delayed start() runs on the UI
	 * thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Only a placeholder value; onCreate replaces it with 250 dp in pixels before any animation
	 * reads it.
	 */
	int slideDistance = 100;
    SharedPreferences.Editor editor;
    SharedPreferences myPreference;
    Context mContext;
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which follows.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tut_1);

        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();


		mImageView = (ImageView) findViewById(R.id.imageView2);
        mContext = this;

		text1 = (TextView) findViewById(R.id.textView1);
		
		text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40);

		TextView textV3 = (TextView) findViewById(R.id.textView3);
		textV3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40);
        
		text2 = (TextView) findViewById(R.id.textView2);
		text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

		// slideDistance is 250 dp in pixels, for example 750 px at density 3.0. The text starts
		// half of that to the left and the image a full slideDistance above its place.
		slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				250, getResources().getDisplayMetrics());
        
		text2.setAlpha(0);
		text2.setTranslationX(-slideDistance/2);
		text2.setScaleX(0.75f);
		text2.setScaleY(0.75f);
		
		
		// The image starts invisible at 70% scale; start() fades it in and grows it to 110%, so it
		// ends slightly larger than its layout size.
		mImageView.setAlpha(0f);
		mImageView.setScaleX(0.7f);
		mImageView.setScaleY(0.7f);
		mImageView.setTranslationY(-slideDistance);
		btn2 = (Button) findViewById(R.id.button2);

		// The button starts 45 dp below its place, for example 135 px at density 3.0, and slides
		// up when it is revealed at the end of start().
		int buttonOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				45, getResources().getDisplayMetrics());
		btn2.setTranslationY(buttonOffset);
		btn2.setAlpha(0);

        setButtonText();
		// A touch listener rather than a click listener, so it can also paint the pressed colour;
		// returning true consumes every event, so no click is generated.
		btn2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// SET PREF AND START NEXT
                    if(!myPreference.getBoolean("eula",false)){
                        eula();
                    }else{
                        // tut_3 is committed synchronously before FeaturesActivity starts, so the
                        // flag is stored by the time this activity finishes.
                        editor.putBoolean("tut_3", true);
                        editor.commit();
                        Intent intent = new Intent(mContext, FeaturesActivity.class);
                        startActivity(intent);
                        finish();
                    }

					// Restores the normal colour on release after ACTION_DOWN set colMain_1; other
					// events such as MOVE or CANCEL leave the colour unchanged.
					btn2.setBackgroundColor(getResources().getColor(R.color.colMain));
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						btn2.setBackgroundColor(getResources().getColor(R.color.colMain_1));
					}
				}
				return true;
			}
		});
		
		    Runnable startDelayed = new Runnable() {
					@Override
					public void run() {
						start();
					}
				};
		    	// start() runs 500 ms after onCreate; nothing removes the runnable from the
		    	// handler, so it runs even if the activity has finished by then.
		    	handler.postDelayed(startDelayed, 500);

	}


	@Override
    public void onResume() {
        super.onResume();
        Log.i("onResume","onResume");
        PreferenceManager.getDefaultSharedPreferences(this)
        .registerOnSharedPreferenceChangeListener(this);

        // Refreshed here because "eula" may change while the listener is unregistered during
        // onPause.
        setButtonText();
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(this);
    }

    @TargetApi(23)
    public void startNotify(){
        if (SDK_NUMBER >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                startOverlayAccess();
            } else {
                startNotificationListener();
            }
        } else {
            startNotificationListener();
        }
    }

    public void setButtonText(){
        // Until the terms are accepted the next tap shows them; after that it moves on.
        if (myPreference.getBoolean("eula", false)) {
            btn2.setText(R.string.tut_next);
        } else {
            btn2.setText(R.string.tut_terms);
        }
    }



    /**
     * If the overlay settings screen cannot be opened, the flow moves straight on to the
     * notification listener step, so that step is not skipped.
     */
    public void startOverlayAccess() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intent, 999);
        } catch (Exception e) {
            startNotificationListener();
        }
    }



    /**
     * Request code 2000 is not checked in onActivityResult, which only refreshes the button label
     * for it; if no settings screen can be opened, a toast asks the user to enable the listener
     * manually.
     */
    public void startNotificationListener(){
        Intent intent=new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        try {
            startActivityForResult(intent, 2000);
        } catch (Exception e) {
            Toast.makeText(this,"Could not open!\nPlease activate quickReply notification listener in phone settings!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the overlay screen, granted or not, continues to the notification
        // listener screen, because resultCode is not consulted.
        if (requestCode == 999) {
            startNotificationListener();
        }
        setButtonText();
    }

    public void eula() {
        new Eula(this).show();
    }

	/**
	 * Chains each step through withEndAction, so each begins only after the previous one ends. The
	 * image fades in (250 ms) and bounces down to slideDistance/6 (2050 ms), then after 300 ms
	 * returns to 0 while scaling to 1.1 (350 ms). text2 then fades in and slides to x 0 after 300
	 * ms (650 ms) and scales back to 1 after 150 ms (450 ms). Finally the button appears and
	 * slides up after 1400 ms (400 ms), fully shown about 6.8 s after onCreate.
	 */
	public void start() {
		// Null checks happen only here, at the start of the chain; the nested steps use the fields
		// directly.
		if (mImageView != null && text2 != null) {
			mImageView
					.animate()
					.alpha(1)
					.setDuration(250)
					.setInterpolator(
							new DecelerateInterpolator())
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							mImageView
									.animate()
									.translationY(slideDistance/ 6)
									.setDuration(
											2050)
									.setInterpolator(
											new BounceInterpolator())
									.withEndAction(
											new Runnable() {
												@Override
												public void run() {
																			mImageView
																					.animate()
																					.setStartDelay(
																							300)
																					.translationY(
																							0)
																					.translationY(
																							0)
																					.scaleX(
																							1.1f)
																					.scaleY(
																							1.1f)
																					.setDuration(
																							350)
																					.setInterpolator(
																							new OvershootInterpolator())
																					.withEndAction(
																							new Runnable() {
																								@Override
																								public void run() {
																									text2.animate()
																											.setStartDelay(
																													300)
																											.alpha(1)
																											.translationX(
																													0)
																											.setDuration(
																													650)
																											.setInterpolator(
																													new OvershootInterpolator(

																													))
																											.withEndAction(
																													new Runnable() {
																														@Override
																														public void run() {
																															text2.animate()
																																	.setStartDelay(
																																			150)
																																	.scaleX(
																																			1f)
																																	.scaleY(
																																			1f)
																																	.setDuration(
																																			450)
																																	.setInterpolator(
																																			new OvershootInterpolator(

																																			))
																																	.withEndAction(
																																			new Runnable() {
																																				@Override
																																				public void run() {
																																					btn2.setVisibility(View.VISIBLE);
																																					btn2.animate()
																																							.alpha(1)
																																							.translationY(
																																									0)
																																							.setStartDelay(
																																									1400)
																																							.setDuration(
																																									400);
	
																																				}
																																			});
																														}
																													});
																								}
																							});

												}
											});
						}
					});
		}
	}

	 @Override
     public void onDestroy() {
         super.onDestroy();
	 System.gc();
     }

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
Log.i("onSharedPref",""+key);
            // Only the "eula" key affects this screen; other keys are logged and ignored.
            if (key.equals("eula")) {
                setButtonText();
            }

	}
}
