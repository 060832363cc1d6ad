/*
 * Runs the main weighing screen: it connects to a scale described by a file, shows its live
 * reading, and gathers per-axle weights until they are saved together as a vehicle. Scale replies
 * arrive through _scaleListener and are posted to _handler, so every view change happens on the UI
 * thread; a READ reply becomes a Weight stored in the database with vehicle ID -1 and appended to
 * _tmpWeights. UpdateWeightsList, UpdateVariables and UpdateButtons rebuild the axle rows, totals
 * and button states from _tmpWeights and Tare. Closing a vehicle writes a vehicle row, links the
 * pending weights to it and can print a ticket over Bluetooth. onCreate loads settings and
 * leftover weights, onStart connects, onStop disconnects and closes the database, and each switch
 * to another screen of the app disposes communication and finishes this activity.
 */
package com.melsaren;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.R;
import com.zenvevik.library.ClassGTLD;
import com.zenvevik.library.ClassREAD;
import com.zenvevik.library.ClassREAD.eWeightState;
import com.zenvevik.library.ClassScale;
import com.zenvevik.library.ClassScale.IClassScaleListener;
import com.zenvevik.library.ClassScale.eCommunicationState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends Activity {
	/**
	 * Used only to log the message of an exception raised while building the tare dialog.
	 */
	ClassDebug debug = new ClassDebug();
 
	/**
	 * 
	 * COSTANTS DECLARATION
	 * 
	 */
	private static boolean DEMO_MODE = false;
	
	
	/**
	 * 
	 * VARIABLES DECLARATION
	 * 
	 */
	private Handler _handler = new Handler();
	/**
	 * Filled in onCreate and used by InitializeScale to switch on the radio the scale needs;
	 * either may stay null, which simply skips that step.
	 */
	private WifiManager _wifi = null;
	private BluetoothAdapter _bluetooth = null;
	
	/**
	 * Null until onStart finds the scale file; several handlers check it before use, and the reply
	 * handler keeps its decimals and unit of measure in step with the latest reading.
	 */
	private ClassScale _scale = null;
	private ClassSettings _settings = null;
	private DatabaseManager _dbManager = null;
	/**
	 * Weights read but not yet tied to a vehicle (vehicle ID -1), in reading order; the axle
	 * panel, totals and buttons are all derived from it. SaveVehicle and delete-all replace it
	 * with a new list rather than clearing it.
	 */
	private ArrayList<Weight> _tmpWeights = new ArrayList<Weight>(); 
	private Thread thrConnection = null;
	/**
	 * Tare in the scale's unit: added to each new net reading to get its gross and subtracted from
	 * the summed gross for the net label. Set from the tare dialog and reset to 0 after a vehicle
	 * is saved unless saveTare is on.
	 */
	private float Tare = 0;
	/**
	 * Played on the notification stream at full volume: an intercept tone for a stored weight, an
	 * alert tone for a rejected reading or a printer problem, a confirm tone for a saved vehicle.
	 */
	private ToneGenerator _tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	
	
	/**
	 * 
	 * DESIGNER VARIABLES DECLARATION
	 * 
	 */
	private TextView lblWeight = null;
	private TextView lblUM = null;
	private TextView lblStability = null;
	private TextView lblGross = null;
	private TextView lblNet = null;
	private TextView lblTare = null;
	private TextView lblGross_UM = null;
    private TextView lblNet_UM = null;
    private TextView lblTare_UM = null;
	private Button btnSaveWeight = null;
	private Button btnShowVehicles = null;
	private Button btnTare = null;
	private Button btnCloseVehicle = null;
	private Button btnPrint = null;
	private Button btnDeleteWeight = null;
	private ImageView imgBanner = null;
	/**
	 * Two-lamp target indicator, shown only while a target value above zero is set.
	 */
	private LinearLayout pnlSemaforo = null;
	private LinearLayout pnlAxles = null;
	private ImageView imgCamion = null;
	
	
	/**
	 * 
	 * SCALE COMMUNICATION
	 * 
	 */
	private IClassScaleListener _scaleListener = new IClassScaleListener() {
		// Called with each scale reply and the command that produced it; all work is posted to
		// _handler so views are touched only on the UI thread. Replies to "GTLD000101" drive the
		// live display, replies to "READ" store a weight.
		@Override
		public void onScaleReceivedData(
				final byte[] bRxData,
				final String sRxData,
				final String SentCommand
		) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (SentCommand.equals("GTLD000101")) {
						final ClassGTLD _answer = new ClassGTLD(bRxData);
					
						// DECIMALS
						int _decimals = _answer.getWeightDecimals();
						// A change of decimals or unit redraws the axle list so every row uses the
						// new format; when nothing changed the list is left alone.
						if (_scale.getDecimals() != _decimals) {
							_scale.setDecimals(_decimals);
							UpdateWeightsList();
						}

						// UNIT OF MEASURE
						String _um = _answer.getWeightUM().toString();
						if (!_scale.getUM().equals(_um)) {
							_scale.setUM(_um);
							UpdateWeightsList();
						}
						// The unit is written to all four unit labels on every reply, not only
						// when it changes.
						lblUM.setText(_um);
						lblGross_UM.setText(_um);
						lblNet_UM.setText(_um);
						lblTare_UM.setText(_um);

						// WEIGTH VALUE AND STATE
						switch (_answer.getWeightState()) {
							case Tilt:
								lblWeight.setText("-TILT-");
								lblStability.setText("");
								break;
							case Stable:
								// Formats with as many decimals as the scale reports and forces a
								// dot separator, since String.format follows the default locale:
								// with 2 decimals, 1234.5 becomes "1234.50" even where the locale
								// would give "1234,50".
								String _value = String.format("%."+_decimals+"f", _answer.getWeightValue()).trim();
								lblWeight.setText(_value.replace(",", "."));
								lblStability.setText("");
								break;
							case Unstable:
								// Same format as Stable; the tilde marks a reading that is still
								// settling.
								_value = String.format("%."+_decimals+"f", _answer.getWeightValue()).trim();
								lblWeight.setText(_value.replace(",", "."));
								lblStability.setText("~");
								break;
							case Overload:
								lblWeight.setText("-OVER-");
								lblStability.setText("");
								break;
							case Underload:
								lblWeight.setText("-UNDER-");
								lblStability.setText("");
								break;
							// An out-of-range reply leaves the previous text on the weight labels.
							case OutOfRange:
								break;
						}
						
						// The target check is queued behind the label updates, so it runs after
						// the weight text is set.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								if (_settings.TargetValue > 0) {
									pnlSemaforo.setVisibility(View.VISIBLE);
									
									switch (_answer.getWeightState()) {
										case Stable:
										case Unstable:
											// OK lights only for a positive reading not above the
											// target: with TargetValue 40000, a reading of 38000
											// lights OK, while 42000, 0 or a negative value lights
											// Over.
											if (_answer.getWeightValue() <= _settings.TargetValue && _answer.getWeightValue() > 0) {
												findViewById(R.id.lblSemaforo_OK).setEnabled(true);
												findViewById(R.id.lblSemaforo_Over).setEnabled(false);
											} else {
												findViewById(R.id.lblSemaforo_OK).setEnabled(false);
												findViewById(R.id.lblSemaforo_Over).setEnabled(true);
											}
											break;
										// Any state without a usable number counts as over target.
										case Overload:
										case Underload:
										case OutOfRange:
										case Tilt:
											findViewById(R.id.lblSemaforo_OK).setEnabled(false);
											findViewById(R.id.lblSemaforo_Over).setEnabled(true);
											break;
									}
								} else {
									pnlSemaforo.setVisibility(View.GONE);
								}
							}
						});
					} else if (SentCommand.equals("READ")) {
						final ClassREAD _answer = new ClassREAD(sRxData);

						// Only a stable, positive net reading is stored. Gross is rebuilt from the
						// current Tare: with Tare 1000 and net 8000 the weight is saved as tare
						// 1000, gross 9000. The ID returned by the database is kept so the row can
						// later be updated or deleted.
						if (_answer.getWeightState() == eWeightState.Stable && _answer.getNet() > 0) {
							Weight _weight = new Weight();
							_weight.setNet(_answer.getNet());
							_weight.setTare(Tare);
							_weight.setGross(Tare + _answer.getNet());
							_weight.setUM(_answer.getWeightUM().toString());
							_weight.setID_Vehicle(-1);
							_weight.setID(_dbManager.AddWeight(_weight));
							_tmpWeights.add(_weight);
							
							UpdateWeightsList();
							
							_handler.post(new Runnable() {
								@Override
								public void run() {
									_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT);
								}
							});
						} else {
							// An unstable or non-positive reading is rejected with a message and
							// an alert tone, and nothing is stored.
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_main_vehicle_dialog_no_saved), Toast.LENGTH_SHORT).show();
							
							_handler.post(new Runnable() {
								@Override
								public void run() {
									_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
								}
							});
						}
					}
				}
			});
		}
		
		// Connected shows a waiting text until the first reading arrives and refreshes list and
		// buttons; Disconnected blanks weight and unit labels, recomputes totals, and the button
		// refresh then disables saving outside demo mode.
		@Override
		public void onConnectionStateChanged(final eCommunicationState State) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					switch (State) {
						case Connected:
							lblWeight.setText(getResources().getString(R.string.activity_main_scale_wait));
							UpdateWeightsList();
							UpdateButtons();
							break;
						case Disconnected:
							lblWeight.setText("-------");
							lblUM.setText("");
							lblGross_UM.setText("");
							lblNet_UM.setText("");
							lblTare_UM.setText("");
							UpdateVariables();
							UpdateButtons();
							break;
					}
				}
			});
		}
	};
	
	/**
	 * 
	 * DEMO MODE
	 * 
	 */
	private boolean _demoRunning = false;
	/**
	 * Demo loop: once a second it shows a random whole value from 1000 to 10000 in steps of 1000
	 * (nextInt(10) gives 0 to 9, so 6 becomes 7000) and refreshes the buttons. The thread object
	 * is created once with the activity and runs until Stop_DEMO clears _demoRunning.
	 */
	private Thread thrDEMO = new Thread(new Runnable() {
		@Override
		public void run() {
			_demoRunning = true;
			try {
				while(_demoRunning) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							Random rand = new Random();
							int _value = rand.nextInt(10) + 1;
							_value = _value * 1000;
							lblWeight.setText(String.valueOf(_value));
						}
					});

					UpdateButtons();
					// The flag is checked once per second, so a stop takes effect after at most
					// one sleep; an interrupt also ends the loop through the catch.
					Thread.sleep(1000);
				}
			} catch (Exception ex) { }
		}
	});
	
	
	/**
	 * 
	 * GRAPHIC METHODS
	 * 
	 */
	private void InitializeDesigner() {
		// Every view is looked up once here; the handlers registered below and the update methods
		// rely on these fields, so this must run after setContentView and before any refresh.
		lblWeight = (TextView) findViewById(R.id.lblWeight);
		lblUM = (TextView) findViewById(R.id.lblUM);
		lblStability = (TextView) findViewById(R.id.lblStability);
		lblGross = (TextView) findViewById(R.id.lblGross);
		lblNet = (TextView) findViewById(R.id.lblNet);
		lblTare = (TextView) findViewById(R.id.lblTare);
		lblGross_UM = (TextView) findViewById(R.id.lblGross_UM);
        lblNet_UM = (TextView) findViewById(R.id.lblNet_UM);
        lblTare_UM = (TextView) findViewById(R.id.lblTare_UM);
		btnSaveWeight = (Button) findViewById(R.id.btnSaveWeight);
		btnShowVehicles = (Button) findViewById(R.id.btnShowVehicles);
		btnCloseVehicle = (Button) findViewById(R.id.btnCloseVehicle);
		btnTare = (Button) findViewById(R.id.btnTare);
		btnPrint = (Button) findViewById(R.id.btnPrint);
		btnDeleteWeight = (Button) findViewById(R.id.btnDeleteWeight);
		pnlAxles = (LinearLayout) findViewById(R.id.pnlAxles);
		imgCamion = (ImageView) findViewById(R.id.imgCamion);
		pnlSemaforo = (LinearLayout) findViewById(R.id.pnlSemaforo6);
		imgBanner = (ImageView) findViewById(R.id.imgBanner_show);
		
		// FONTS GRAPHIC
		lblWeight.setTypeface(Typeface.createFromAsset(getAssets(), "7segBis.ttf"));
		lblNet.setTypeface(Typeface.createFromAsset(getAssets(), "7segBis.ttf"));
		lblGross.setTypeface(Typeface.createFromAsset(getAssets(), "7segBis.ttf"));
		lblTare.setTypeface(Typeface.createFromAsset(getAssets(), "7segBis.ttf"));
		
		// BANNER GRAPHIC
		imgBanner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getResources().getString(R.string.productor_website)));
				startActivity(intent);
			}
		});
		
		// BUTTONS ACTIONS SETTINGS
		btnCloseVehicle.setOnClickListener(new OnClickListener() {
		 	@Override
			public void onClick(View v) {
		 		if (_scale != null) {
		 			// REMOVE TEMPORAY PHOTO FILE
		 			File _tmp = new File(Constant.PHOTOS_TEMPORARY_FILEPATH);
		 			if (_tmp.exists()) { _tmp.delete(); }
		 			
		 			// DIALOG CREATION
		 			final Dialog dialog = new Dialog(MainActivity.this);
					// The plate dialog's layout and buttons are set up only when askPlate is on;
					// otherwise the dialog is never shown.
					if (_settings.askPlate) {	// ASK LICENSE PLATE
						dialog.setContentView(R.layout.dialog_new_vehicles);
						dialog.setTitle(getResources().getString(R.string.dialog_new_vehicle_title));
						
						ImageButton btnSave = (ImageButton) dialog.findViewById(R.id.btnSave_dialog);
						ImageButton btnCamera = (ImageButton) dialog.findViewById(R.id.btnCamera_new_Vehicle);
						final EditText txtTarga = (EditText) dialog.findViewById(R.id.txtTarga_new_Vehicle);
						
						// Save hides the keyboard, passes the trimmed plate, possibly empty, to
						// SaveVehicle and then closes the dialog.
						btnSave.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// HIDE VIRTUAL KEYBOARD
								HideVirtualKeyboard();

								// GET TEXTED LICENSE PLATE
								String _targa = ((EditText) dialog.findViewById(R.id.txtTarga_new_Vehicle)).getText().toString().trim();
								
								// CALL TO SAVE MODE
								SaveVehicle(_targa);

								// CLOSE DIALOG BOX
								_handler.post(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
									}
								});
							}
						});
						// The camera app is told to write its picture to the temporary photo path;
						// SaveVehicle later finds the file there and renames it.
						btnCamera.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(txtTarga.getWindowToken(), 0);
								
								// START CAMERA
								Intent _intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								Uri imageUri = Uri.fromFile(new File(Constant.PHOTOS_TEMPORARY_FILEPATH));
								_intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
								startActivityForResult(_intent, 0);
							}
						});
					}
					
					// SHOW DIALOG OR COMPLETE ACTION
					Animation _animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_to_right);
					// The truck image slides out over 1.5 seconds, and the plate dialog or the
					// direct save happens only when that animation ends.
					_animation.setDuration(1500);
					_animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) { }
						@Override
						public void onAnimationRepeat(Animation arg0) { }
						@Override
						public void onAnimationEnd(Animation arg0) {
							if (_settings.askPlate) {	// SHOW DIALOG
								dialog.show();
								ShowVirtualKeyboard();
							} else {					// COMPLETE ACTION
								SaveVehicle("");
							}
						}
					});
					imgCamion.startAnimation(_animation);
		 		}
			}
		});
		btnDeleteWeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when no weight is pending. The negative button has no listener and
				// just closes the dialog.
				if (_tmpWeights.size() > 0) {
					// CONFIGURE DIALOG
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					alert.setTitle(getResources().getString(R.string.activity_main_delete_dialog_title));
					alert.setMessage(getResources().getString(R.string.activity_main_delete_dialog_description));
					
					alert.setNegativeButton(getResources().getString(R.string.nothing), null);
					alert.setNeutralButton(getResources().getString(R.string.activity_main_last_axle), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Last axle: the most recent weight is removed from the database and
							// the list at once, then its row is found by ID, animated out and
							// removed from the panel.
							Weight _weight = _tmpWeights.get(_tmpWeights.size() - 1);
							_dbManager.DeleteWeight(_weight.getID());
							_tmpWeights.remove(_weight);
							for (int i=0; i<pnlAxles.getChildCount(); i++) {
								final UcAxleWeight _uc = (UcAxleWeight)pnlAxles.getChildAt(i);
								if (_uc.getWeight().getID() == _weight.getID()) {
									_handler.post(new Runnable() {
										@Override
										public void run() {
											Animation _animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_to_right);
											_animation.setAnimationListener(new AnimationListener() {
												@Override
												public void onAnimationStart(Animation arg0) { }
												@Override
												public void onAnimationRepeat(Animation arg0) { }
												@Override
												public void onAnimationEnd(Animation arg0) {
													_uc.setVisibility(View.GONE);
													pnlAxles.removeView(_uc);
												}
											});
											_uc.startAnimation(_animation);
										}
									});
									break;
								}
							}
							UpdateWeightsList();
						}
					});
					alert.setPositiveButton(getResources().getString(R.string.delete_all), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Delete all: every shown row's weight is deleted from the database
							// now, but each is taken out of _tmpWeights only when its own
							// slide-out animation ends.
							for (int i=0; i<pnlAxles.getChildCount(); i++) {
								final UcAxleWeight _uc = (UcAxleWeight)pnlAxles.getChildAt(i);
								_dbManager.DeleteWeight(_uc.getWeight().getID());
								_handler.post(new Runnable() {
									@Override
									public void run() {
										Animation _animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_to_right);
										_animation.setAnimationListener(new AnimationListener() {
											@Override
											public void onAnimationStart(Animation arg0) { }
											@Override
											public void onAnimationRepeat(Animation arg0) { }
											@Override
											public void onAnimationEnd(Animation arg0) {
												_uc.setVisibility(View.GONE);
												_tmpWeights.remove(_uc.getWeight());
											}
										});
										_uc.startAnimation(_animation);
									}
								});
							}

							// WAIT FOR ANIMATIONS (only after delete all: the list then empties)
							(new Thread(new Runnable() {
								@Override
								public void run() {
									// Polls every 10 ms off the UI thread, then swaps in a new
									// list and, back on the UI thread, empties the panel and
									// refreshes totals and buttons.
									while (_tmpWeights.size() > 0) {
										try { Thread.sleep(10); } catch (InterruptedException e) { }
									}
									_tmpWeights = new ArrayList<Weight>();
									_handler.post(new Runnable() {
										@Override
										public void run() {
											pnlAxles.removeAllViews();
											UpdateWeightsList();
										}
									});
								}
							})).start();
						}
					});
					alert.show();
				}
			}
		});
		btnTare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Asks for a tare in the scale's current unit; any exception while building
					// the dialog is logged through debug and no dialog is shown.
					AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
					alert.setTitle(getResources().getString(R.string.activity_main_tare_dialog_title));
					alert.setMessage(getResources().getString(R.string.activity_main_tare_dialog_description) + " (" + _scale.getUM() + "):");
					
					final EditText input = new EditText(v.getContext());
					input.setKeepScreenOn(true);
					// Accepts digits with an optional sign and decimal point; the length filter
					// caps input at 8 characters.
					input.setKeyListener(new DigitsKeyListener(true, true));
					input.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) { ShowVirtualKeyboard(); }
						}
					});
					InputFilter filterArray[] = new InputFilter[1];
					filterArray[0] = new InputFilter.LengthFilter(8);
					input.setFilters(filterArray);
					
					alert.setView(input);
					alert.setPositiveButton(getResources().getString(R.string.activity_main_tare_dialog_ok), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		// Input without a digit (blank, or a lone sign or point) keeps the previous
				    		// tare. TareValue is saved every time, but onCreate restores it only when
				    		// saveTare is on.
				    		if (input.getText().toString().matches(".*[0-9].*")) {
				    			double _value = Double.valueOf(input.getText().toString());								
								Tare = (float)_value;
								_settings.TareValue = Tare;
								_settings.SaveSettings();
								
								// The net label is recomputed with the new tare, while weights
								// already stored keep the gross computed with the tare in force
								// when they were read.
								UpdateVariables();
								HideVirtualKeyboard();
				    		}
				    	}
					});
					alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		HideVirtualKeyboard();
				    	}
					});
					alert.show();
				} catch (Exception ex) {
					debug.WriteLog(ex.getMessage());
				}
			}
		});
		btnPrint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prints a partial ticket of the pending weights with the current tare. The
				// printer is looked up from the saved address; when none is found only a message
				// is shown.
				if (_scale != null) {
					final PrinterBluetooth _printer = new PrinterBluetooth(_settings.PrinterAddress);
					if (_printer.getDevice() != null) {
						final ProgressDialog _dialog = new ProgressDialog(MainActivity.this);
						_dialog.setCancelable(false);
						_dialog.setCanceledOnTouchOutside(false);
						_dialog.setMessage(getResources().getString(R.string.printer_printing));
						_dialog.show();
					
						(new Thread(new Runnable() {
							@Override
							public void run() {
								ClassExport _export = new ClassExport(getApplicationContext());
								_export.SetDecimals(_scale.getDecimals());
								// The pending weights are copied to an array before the ticket
								// text is generated from them.
								Weight[] _weights = _tmpWeights.toArray(new Weight[_tmpWeights.size()]);
								String _printFormat = _export.GeneratePartialPrintFormat(_weights, Tare);
								
								_printer.Connect();
								if (_printer.isConnected()) {
									if (_printer.CheckPaper()) {
										if (!_printer.Print(_printFormat)) {
											_handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_error), Toast.LENGTH_LONG).show();
												}
											});
										}
									} else {
										_handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_no_paper), Toast.LENGTH_LONG).show();
												_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
											}
										});
									}
								} else {
									_handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_no), Toast.LENGTH_LONG).show();
											_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
										}
									});
								}
								// The connection is closed whenever it ended up open, and the
								// progress dialog is dismissed on every path.
								if (_printer != null && _printer.isConnected()) { _printer.Disconnect(); }
								_handler.post(new Runnable() {
									@Override
									public void run() {
										_dialog.dismiss();
									}
								});
							} 
						})).start();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_not_setted), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		btnSaveWeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_scale != null) {					
					// With a real scale nothing is stored here: sending READ makes the reply
					// arrive in onScaleReceivedData, which stores it. In demo mode the number on
					// the weight label is parsed as an integer and stored in kg with the current
					// tare.
					if (!DEMO_MODE) {
						_scale.SendCommand("READ");
					} else {
						Weight _weight = new Weight();
						int _net = Integer.valueOf(lblWeight.getText().toString());
						_weight.setNet(_net);
						_weight.setTare(Tare);
						_weight.setGross(Tare + _net);
						_weight.setUM("kg");
						_weight.setID_Vehicle(-1);
						_weight.setID(_dbManager.AddWeight(_weight));
						_tmpWeights.add(_weight);
						
						UpdateWeightsList();
						
						_handler.post(new Runnable() {
							@Override
							public void run() {
								_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT);
							}
						});
					}
				}
			}
		});
		btnShowVehicles.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the list needs at least one saved vehicle. Scale communication is
				// stopped first, a non-cancelable message is shown, VehiclesActivity receives the
				// scale decimals, and this activity finishes.
				Vehicle[] _list = _dbManager.getVehicles("");
				if (_list != null && _list.length > 0) {
					DisposeScaleCommunication();

					AlertDialog.Builder _dialog = new AlertDialog.Builder(MainActivity.this);
					_dialog.setTitle(getResources().getString(R.string.activity_main_show_dialog_title));
					_dialog.setMessage(getResources().getString(R.string.activity_main_show_dialog_description));
					_dialog.setCancelable(false);
					_dialog.show();
					
					Intent _intent = new Intent(getApplicationContext(), VehiclesActivity.class);
					Bundle b = new Bundle();
					b.putInt("scale_decimals", _scale.getDecimals());
					_intent.putExtras(b);
					startActivity(_intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_main_vehicle_dialog_no_saved), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Forces the soft keyboard open; toggleSoftInput flips its state, so calling it while the
	 * keyboard is already shown hides it.
	 */
	private void ShowVirtualKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	private void HideVirtualKeyboard() {
		// Hides the keyboard by changing the window's soft input mode rather than through the
		// input method manager.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	/**
	 * 
	 * EX-CUSTOM METHODS
	 * 
	 */
	private void UpdateApplication() {
		// CREATE SCALES DIRECTORY
		File _tmp = new File(Constant.SCALES_DIRECTORY);
		// Creates the scales, photos and export directories when missing; mkdirs also creates any
		// missing parent directories.
		if (!_tmp.exists()) { _tmp.mkdirs(); }
		
		// CREATE PHOTOS DIRECTORY
		File _tmp1 = new File(Constant.PHOTOS_DIRECTORY);
		if (!_tmp1.exists()) { _tmp1.mkdirs(); }
		
		// CREATE EXPORT DIRECTORY
		File _tmp2 = new File(Constant.EXPORT_DIRECTORY);
		if (!_tmp2.exists()) { _tmp2.mkdirs(); }
		
		// CREATE EMPTY PHOTO FILE
		File _tmp3 = new File(Constant.PHOTOS_EMPTY_FILEPATH);
		// Writes the no_photo drawable once as a PNG at the empty-photo path. Failures are
		// ignored, and the Throwable catch in finally also covers out being null when the stream
		// could not be opened.
		if (!_tmp3.exists()) {
			Bitmap _bmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(Constant.PHOTOS_EMPTY_FILEPATH);
				_bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}catch (Exception e) {
			} finally {
				try { out.close(); } catch (Throwable ignore) {}
			}
		}
	}
	
	private void LoadUnassociatedWeights() {
		// Vehicle ID -1 selects weights stored but never tied to a vehicle, such as those left
		// when the app last stopped; they are appended to the current list.
		Weight[] _weights = _dbManager.getWeights(-1);
		if (_weights != null && _weights.length > 0) {
			for (Weight _weight : _weights) {
				_tmpWeights.add(_weight);
			}
		}
		UpdateWeightsList();
	}
	
	private void UpdateWeightsList() {
		// All work is posted to the UI thread so callers on other threads can use it.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				UcAxleWeight _uc;
				for (Weight _weight : _tmpWeights) {
					boolean _found = false;
					// A row is added only when no child already shows a weight with the same ID,
					// so repeated calls never duplicate rows. The axle number is the 1-based
					// position in _tmpWeights: the third weight gets 3.
					_uc = new UcAxleWeight(getApplicationContext(), _weight);
					for (int i=0; i<pnlAxles.getChildCount(); i++) {
						UcAxleWeight _tmp = (UcAxleWeight)pnlAxles.getChildAt(i);
						if (_tmp.getWeight().getID() == _uc.getWeight().getID()) {
							_found = true;
							break;
						}
					}
					_uc.setAxleNumber(_tmpWeights.indexOf(_weight) + 1);
					if (!_found) { pnlAxles.addView(_uc); }
				}
				
				// Every row, old or new, gets the scale's decimals, or 0 when no scale is set.
				int _decimals = 0;
				if (_scale != null) { _decimals = _scale.getDecimals(); }
				for (int i=0; i<pnlAxles.getChildCount(); i++) {
					_uc = (UcAxleWeight)pnlAxles.getChildAt(i);
					_uc.setDecimals(_decimals);
				}
				
				final ScrollView _scroll = (ScrollView) findViewById(R.id.scrollView1);
				// The scroll is posted on the ScrollView so it runs after the new rows are laid
				// out, keeping the latest axle in view.
				_scroll.post(new Runnable() {
					@Override
					public void run() {
						_scroll.fullScroll(View.FOCUS_DOWN);
					}
				});
				
				UpdateButtons();
				UpdateVariables();
			}
		});
	}
	
	private void UpdateVariables() {
		// Gross is the sum of the stored gross values and net is that sum minus the current Tare.
		// With Tare 1000 and one axle of net 8000 stored as gross 9000, the labels show gross
		// 9000, net 8000, tare 1000, using the scale's decimals or 0 without a scale.
		float _gross = 0;
		for (Weight _weight : _tmpWeights) {
			_gross = (float)(_gross + _weight.getGross());
		}
		
		int _decimals = 0;
		if (_scale != null) { _decimals = _scale.getDecimals(); }
		lblGross.setText(String.format("%."+_decimals+"f", _gross));
		lblNet.setText(String.format("%."+_decimals+"f", _gross - Tare));
		lblTare.setText(String.format("%."+_decimals+"f", Tare));
	}
	
	private void UpdateButtons() {
		// Posted because it is also called from the demo thread. Closing, deleting and printing
		// need at least one pending weight, printing also needs usePrinter, and saving needs a
		// connected scale or demo mode.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				btnCloseVehicle.setEnabled(_tmpWeights.size() > 0);
				btnDeleteWeight.setEnabled(_tmpWeights.size() > 0);
				btnPrint.setEnabled(_tmpWeights.size() > 0 && _settings.usePrinter);
				
				if ((_scale != null && _scale.getCommunicationState() == eCommunicationState.Connected) || DEMO_MODE) {
					btnSaveWeight.setEnabled(true);
				} else {
					btnSaveWeight.setEnabled(false);
				}
				btnTare.setEnabled(true);
				btnShowVehicles.setEnabled(true);
			}
		});
	}
	
	/**
	 * Must run on the UI thread since it clears views. The vehicle row is written first so its ID
	 * exists, and every pending weight is updated with that ID before PrintVehicle, which builds
	 * the ticket from the ID, is called.
	 */
	private void SaveVehicle(String targa) {
		// CREATE VEHICL OBJECT
		Vehicle _vehicle = new Vehicle();
		_vehicle.setTarga(targa);
		_vehicle.setTare(Tare);
		int _id = _dbManager.AddVehicle(_vehicle);
		
		// ASSOCIATE WEIGHTS TO VEHICLE
		for (Weight _weight : _tmpWeights) {
			_weight.setID_Vehicle(_id);
			_dbManager.UpdateWeight(_weight);
		}
		
		// PHOTO: RENAME TEMPORARY FILE (IF EXISTS) WITH VEHICLE ID
		File _tmp = new File(Constant.PHOTOS_TEMPORARY_FILEPATH);
		// A photo taken with the camera becomes the vehicle ID followed by .png in the photos
		// directory; with no photo nothing is renamed.
		if (_tmp.exists()) { _tmp.renameTo(new File(Constant.PHOTOS_DIRECTORY + "/" + String.valueOf(_id) + ".png")); }
		
		// PRINT IF PRINT ENABLED
		if (_settings.usePrinter) { PrintVehicle(_id); }
		
		// SET RESET TARE VALUE IF SAVE TARE IS DISABLED
		if (!_settings.saveTare) { Tare = 0; }
		
		// RESET ANIMATIONS AND VARIABLES
		_tmpWeights = new ArrayList<Weight>();
		// A new empty list replaces the old one, the panel is emptied, and the refresh zeroes the
		// totals and disables the list buttons.
		pnlAxles.removeAllViews();
		UpdateWeightsList();
		
		// SHOW TOAST MESSAGE
		if (targa.trim().length() > 0) {
			// The toast names the plate only when one was typed.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_main_vehicle_dialog_saved) + ": " + targa, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_main_vehicle_dialog_saved), Toast.LENGTH_SHORT).show();
		}
		
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_tone.startTone(ToneGenerator.TONE_CDMA_CONFIRM);
			}
		});
	}
	
	/**
	 * Same connect, paper check, print and disconnect sequence as the print button, but the ticket
	 * is built from the saved vehicle ID, so the weights must already carry that ID.
	 */
	private void PrintVehicle(final int IDVehicle) {
		final PrinterBluetooth _printer = new PrinterBluetooth(_settings.PrinterAddress);
		if (_printer.getDevice() != null) {
			final ProgressDialog _dialog = new ProgressDialog(this);
			_dialog.setCancelable(false);
			_dialog.setCanceledOnTouchOutside(false);
			_dialog.setMessage(getResources().getString(R.string.printer_printing));
			_dialog.show();

			(new Thread(new Runnable() {
				@Override
				public void run() {
					ClassExport _export = new ClassExport(getApplicationContext());
					_export.SetDecimals(_scale.getDecimals());
					String _printFormat = _export.GenerateVehiclePrint(IDVehicle);
					
					_printer.Connect();
					if (_printer.isConnected()) {
						if (_printer.CheckPaper()) {
							if (!_printer.Print(_printFormat)) {
								_handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_error), Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_no_paper), Toast.LENGTH_LONG).show();
									_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
								}
							});
						}
					} else {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_no), Toast.LENGTH_LONG).show();
								_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
							}
						});
					}
					if (_printer != null && _printer.isConnected()) { _printer.Disconnect(); }
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_dialog.dismiss();
						}
					});
				} 
			})).start();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_not_setted), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Stops scale communication, opens the scale configuration screen and finishes this activity;
	 * also used when no scale file exists.
	 */
	private void OpenScaleConfiguration() {
		// DISPOSE SCALE CONNECTION AND OBJECT
		DisposeScaleCommunication();
		
		// OPEN SCALE CONFIGURATION FORM
		startActivity(new Intent(getApplicationContext(), ScaleConfigurationActivity.class));
		finish();
	}
	
	/**
	 * Without a scale file the user is sent to configuration. With one, the scale object is built
	 * from the file and given the listener; outside demo mode Wi-Fi is turned on for an Ethernet
	 * scale, or Bluetooth for a Bluetooth scale, before connecting.
	 */
	private void InitializeScale() {
		// CHECK IF FILE SCALE EXISTS
		File _scaleFile = new File(Constant.SCALE_FILEPATH);
		if (_scaleFile.exists()) {
			// INITIALIZE SCALE OBJECT
			_scale = new ClassScale(_scaleFile.getAbsolutePath());
			
			// SET LISTENER ACTION
			_scale.setListener(_scaleListener);
			
			if (!DEMO_MODE) {
				// CHECK IF WIFI OR BLUETOOTH IS ON
				switch (_scale.getCommunicationType()) {
					case Ethernet:
						if (_wifi != null && !_wifi.isWifiEnabled()) { _wifi.setWifiEnabled(true); }
						break;
					case Bluetooth:
						if (_bluetooth != null && !_bluetooth.isEnabled()) { _bluetooth.enable(); }
						break;
				}
				
				// CONNECT TO SCALE
				InitializeScaleCommunication();
			} else {
				Start_DEMO();
			}
		} else {
			OpenScaleConfiguration();
		}
	}
	
	/**
	 * Any earlier connection is disposed first; Connect then runs on its own thread so the UI
	 * thread is not held while it works.
	 */
	private void InitializeScaleCommunication() {
		// DISPOSE PREVIOUS SCALE COMMUNICATION
		DisposeScaleCommunication();
		
		// INITIALIZE NEW CONNECTION 
		thrConnection = new Thread(new Runnable() {
			@Override
			public void run() { _scale.Connect(); }
		});
		thrConnection.start();
	}
	
	/**
	 * Stops the demo loop in demo mode. Disconnect is called only while the scale reports
	 * Connected, Dispose whenever a scale exists; the _scale field keeps its reference afterwards.
	 */
	private void DisposeScaleCommunication() {
		// CHECK IF DEMO MODE IS RUNNING
		if (DEMO_MODE) { Stop_DEMO(); }
		
		// CHECK IF SCALE OBJECT EXISTS
		if (_scale != null) {
			if (_scale.getCommunicationState() == eCommunicationState.Connected) { _scale.Disconnect(); }
			_scale.Dispose();
		}
	}
	
	
	/**
	 * 
	 * OVERRIDE METHODS
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// LAYOUT SETTINGS
		setContentView(R.layout.activity_main);
		// Keeps the screen on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ACTIONBAR SETTINGS
		ActionBar _bar = getActionBar();
		_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_actionbar));
		_bar.setSubtitle(getResources().getString(R.string.productor_name));
		
		// GET WIFI AND BLUETOOTH OBJECTS
		_wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// getDefaultAdapter returns null on devices without Bluetooth, which InitializeScale
		// checks before enabling it.
		_bluetooth = BluetoothAdapter.getDefaultAdapter();
		
		// DATABASE MANAGER OBJECT INITIALIZE
		_dbManager = new DatabaseManager(getApplicationContext());
		
		// UPDATE AND INITIALIZE APPLICATION
		UpdateApplication();
		// Views and click handlers are set up before the settings load; no handler reads _settings
		// until it is clicked.
		InitializeDesigner();
		

		// INITIALIZE SETTINGS OBJECT
		_settings = new ClassSettings(getSharedPreferences(Constant.SETTINGS_NAME, Context.MODE_PRIVATE));
		// Settings must load before LoadUnassociatedWeights, because the button refresh it posts
		// reads usePrinter. The tare is restored afterwards, yet the posted refresh runs only
		// after onCreate returns, so the totals still show the restored tare.
		_settings.LoadSettings();
		
		// LOAD PREVIOUS UNASSOCIATES WEIGHTS
		LoadUnassociatedWeights();

		// INITIALIZE SAVED TARE VALUE
		if (_settings.saveTare) { Tare = _settings.TareValue; }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Connects on every start, paired with onStop, which disposes the connection and closes the
	 * database.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// INITIALIZE SCALE AND ITS COMMUNICATION
		InitializeScale();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// DISPOSE SCALE AND ITS COMMUNICATION
		DisposeScaleCommunication();
		
		// CLOSE DATABASE CONNECTION
		if (_dbManager != null) { _dbManager.CloseConnection(); }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu choice stops scale communication and finishes this activity after starting the
		// chosen screen; any item, listed or not, returns true.
		switch (item.getItemId()) {
			case R.id.menu_action_settings:
				DisposeScaleCommunication();
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
				finish();
				break;
			case R.id.menu_action_configure_scale:
				OpenScaleConfiguration();
				break;
			case R.id.menu_action_about:
				DisposeScaleCommunication();
				startActivity(new Intent(getApplicationContext(), AboutActivity.class));
				finish();
				break;
		}
		return true;
	}
	
	
	/**
	 * 
	 * DEMO CODE
	 * 
	 */
	private void Start_DEMO() {
		// Starts the demo thread unless it is already running.
		if (!thrDEMO.isAlive()) { thrDEMO.start(); }
	}
	
	private void Stop_DEMO() {
		// Only clears the flag; the thread ends after its current one-second sleep.
		if (thrDEMO.isAlive()) { _demoRunning = false; }
	}

}
