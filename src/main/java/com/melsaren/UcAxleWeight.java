/*
 * Shows one axle's number and its net weight from a Weight, with the weight's unit, and turns the
 * weight orange when it exceeds a target value read from the app's shared preferences. Every
 * constructor stores the context, and one also stores the weight, before calling Initialize.
 * Initialize inflates the layout, loads settings, binds the child views, renders the values and
 * posts a bounce animation. setDecimals and setAxleNumber re-render straight away, but the weight
 * itself can only be given at construction.
 */
package com.melsaren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevel.R;

public class UcAxleWeight extends LinearLayout {
	
	private ClassDebug debug = new ClassDebug();
	
	private LinearLayout pnlAxle = null;
	private TextView lblAxle = null;
	private TextView lblWeight = null;
	private TextView lblUM = null;
	
	private Context _context = null;
	private Handler _handler = new Handler();
	private ClassSettings _settings = null;
	
    private Weight _weight = null;
    private int _decimals = 0;
    private int _axleNumber = 0;
    
    public UcAxleWeight(Context context) {
        super(context);
        _context = context;
        Initialize();
    }
    
    public UcAxleWeight(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	_context = context;
        Initialize();
    }
    
    public UcAxleWeight(Context context, Weight weight) {
        super(context);
        _context = context;
        _weight = weight;
        Initialize();
    }

    private void InitializeDesigner() {
    	pnlAxle = (LinearLayout) findViewById(R.id.pnlAxle_uc);
    	lblAxle = (TextView) findViewById(R.id.lblAxle_uc);
    	lblWeight = (TextView) findViewById(R.id.lblName_uc_device);
    	lblUM = (TextView) findViewById(R.id.lblUm_title);
	    // The weight label is drawn with a font loaded from the app's assets folder.
	    lblWeight.setTypeface(Typeface.createFromAsset(_context.getAssets(), "7segBis.ttf"));
    }
    
    public Weight getWeight() {
    	return _weight;
    }
    
    public void setDecimals(int value) {
    	_decimals = value;
    	RefreshValues();
    }
    
    public void setAxleNumber(int value) {
    	_axleNumber = value;
    	RefreshValues();
    }
    
    /**
     * Order matters: the layout must be inflated before InitializeDesigner looks up its views, and
     * settings must be loaded before RefreshValues reads TargetValue.
     */
    private void Initialize() {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.uc_axle_weight, this, true);
		
        _settings = new ClassSettings(_context.getSharedPreferences(Constant.SETTINGS_NAME, Context.MODE_PRIVATE));
		_settings.LoadSettings();

        InitializeDesigner();
        RefreshValues();
        Animate();
    }
    
    /**
     * The axle number is always written, but the weight, unit and colour change only when a Weight
     * is present. With no weight, the labels keep their layout defaults.
     */
    public void RefreshValues() {
    	lblAxle.setText(String.format("%d", _axleNumber));
    	if (_weight != null) {
	    	// The precision is built into the format string, so decimals 2 and a net of 1234.5
	    	// give "1234.50".
	    	lblWeight.setText(String.format("%." + _decimals + "f", _weight.getNet()));
	    	lblUM.setText(_weight.getUM());
	    	
	    	// A TargetValue of 0 turns the check off. Otherwise the test is strict: with a target
	    	// of 1000, a net of 1200 is shown orange and a net of exactly 1000 stays black.
	    	if (_settings.TargetValue != 0 && _weight.getNet()>_settings.TargetValue)
	    		lblWeight.setTextColor(Color.rgb(255,175,85));
	    	else
	    		lblWeight.setTextColor(Color.BLACK);
    	}
    }
    
	/**
	 * The animation is posted to the Handler instead of being started inline, so it runs on a
	 * later pass of the looper of the thread that built the view.
	 */
	public void Animate() {
        _handler.post(new Runnable() {
			@Override
			public void run() {
		    	Animation _animation;
				_animation = AnimationUtils.loadAnimation(_context, R.anim.bounce);
				// The fixed 800 ms overrides whatever duration the bounce resource declares.
				_animation.setDuration(800);
				_animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				pnlAxle.startAnimation(_animation);
			}
        }); 
	}
	
}
