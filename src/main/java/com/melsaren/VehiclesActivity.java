package com.melsaren;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevel.R;
import com.zenvevik.library.ClassScale;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen listing the stored vehicles as UcVehicleItem rows. The user can filter by plate, delete,
 * share as semicolon-separated text, export to PDF and print. When no row is selected, share,
 * export and print act on every row currently shown, and delete goes to DeleteAllVehicles.
 */
public class VehiclesActivity extends Activity
{
	ClassDebug debug = new ClassDebug();
	
    // Handler used to post work to the UI thread
    private Handler _handler = new Handler();
    // One tone for the printer's error beeps, so repeated failures don't each open another.
    private ToneGenerator _tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    
    // Gestione menu popup in alto a destra
 	private Menu _menu = null;
 	
    private DatabaseManager _dbManager = null;
    
    // Application Settings
 	private ClassSettings _settings = null;
 	
    // Dati per la bilancia
	private ClassScale _scale = null;
	
	/**
	 * True only when the last search text was non-empty after trimming. onPrepareOptionsMenu reads
	 * it to decide whether the undo-search item is visible.
	 */
	private boolean _filterApplied = false;
	
	/**
	 * Written by the PDF export worker thread and read by the progress dialog's dismiss listener
	 * on the UI thread. It is reset before each export and assigned before the dismiss is posted,
	 * so the listener sees the result of the current run.
	 */
	private boolean _exported = false;
	
	// Designer components
    private TextView lblNoVehicles = null;
    private LinearLayout pnlVehicles_show = null;
    private ImageView imgBanner = null;
    
	public VehiclesActivity()
	{
		// Created in the constructor, before onCreate. Its decimals drive every weight format on
		// this screen: list rows, share text, detail dialog, print and PDF.
		_scale = new ClassScale(Constant.SCALE_FILEPATH);
		
		if (_scale == null)
		{
			_scale.setDecimals(0);
			_scale.setUM("kg");
		}
	}
	
	/**
	 * Questo metodo permette di recuperare tutti i riferimenti ai pulsanti e agli altri oggetti di questa
	 * activity. Recupera le label, recupera il puntamento al pulsanti e assegna le callback degli eventi 
	 * di cliccaggio 
	 * 
	 */
	private void InitializeDesigner()
	{
		lblNoVehicles	= (TextView)findViewById(R.id.lblNoVehicles);
		pnlVehicles_show = (LinearLayout)findViewById(R.id.pnlVehicles_show);
		imgBanner = (ImageView)findViewById(R.id.imgBanner_show);
		
		imgBanner.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://" + getResources().getString(R.string.productor_website)));
				startActivity(intent);
			}
		});
	}

	/**
	 * Questo metodo recupera l'elenco degli elementi UcVehicleItem nel layout.
	 * Itera la raccolta per tutti gli elementi trovati e aggiunge alla lista quelli 
	 * che sono stati contrassegnati.
	 * Dichiara quindi un array di UcVehicleItem con dimensione della lista e copia tutti
	 * gli elementi della lista all'interno dell'array. Infine ritorna l'array degli
	 * UcVehicleItem.
	 * 
	 * @return UcVehicleItem[] Ritorna l'array di UcVehicleItem
	 */
	private UcVehicleItem[] getSelectedItems()
	{
		// Every child of pnlVehicles_show is cast to UcVehicleItem, so adding any other view type
		// to that panel throws ClassCastException here and in the other loops. The result keeps
		// layout order and is an empty array, never null, when nothing is selected.
		ArrayList<UcVehicleItem> _list = new ArrayList<UcVehicleItem>();
		
		for (int i = 0; i < pnlVehicles_show.getChildCount(); i++)
		{
			final UcVehicleItem _uc = (UcVehicleItem)pnlVehicles_show.getChildAt(i);
			
			if (_uc.getSelected())
			{ 
				_list.add(_uc);
			}
		}
			
		// Creo la struttura di array con la dimensione indicata e copio
		// tutti gli elementi dalla lista all'interno del nuovo array
		UcVehicleItem[] _selectItems = new UcVehicleItem[_list.size()];
		// The array passed in has exactly the list size, so toArray fills and returns that same
		// array.
		return _list.toArray(_selectItems);
	}
	
	/**
	 * Questo metodo cerca nel db dei veicoli la targa indicata nella stringa Search e
	 * aggiunge al layout degli elementi esistente aggiungendo una serie di ucVehicleItem
	 * che servono a valorizzare i dati di una targa all'interno dell'interfaccia grafica.
	 * Ogni volta che viene richiamato questo metodo toglie i controlli per l'
	 * elenco dell'activity, lo recupera dal db in base alla stringa fornita e lo aggiunge all'
	 * elenco interno precedentemente distrutto. Inoltre si occupa di impostare l'interazione con 
	 * i pulsanti in alto
	 * 
	 * @param Search Stringa di ricerca per limitare le operazioni al layout grafico
	 * 
	 */
	public void SearchTarga(String Search)
	{
		// Rebuilds the list from scratch on each call. New rows start unselected, so any selection
		// is lost after a search, an undo or a delete.
		if (pnlVehicles_show.getChildCount() > 0)
		{
			pnlVehicles_show.removeAllViews();
		}
		
		// Gestione pulsanti
		invalidateOptionsMenu();
		
		// Recupero il veicolo in base alla targa
		Vehicle[] _vehicles = _dbManager.getVehicles(Search);
		if (_vehicles != null && _vehicles.length > 0)
		{
			// Itero tutti i veicoli
			for (Vehicle _vehicle : _vehicles)
			{
				// Creo un nuovo controllo grafico
				UcVehicleItem _item = new UcVehicleItem(getApplicationContext(), _vehicle, _scale.getDecimals());
				// A long press on a row opens its detail dialog.
				_item.setOnLongClickListener(itemLongClick);
				
				// Aggiungo l'elemento a video
				pnlVehicles_show.addView(_item);
				// Modifico i dettagli in base alla scelta fatta
				_item.setSelected(false);
			}
			
			// Se ho trovato elementi nascondo la label di avviso
			lblNoVehicles.setVisibility(View.GONE);
		}
		else
		{
			// Avviso che non ho trovato elementi per mostrare
			lblNoVehicles.setVisibility(View.VISIBLE);
		}
		
		// The menu is invalidated again after the rebuild so button visibility matches the new
		// state.
		invalidateOptionsMenu();	
	}
	
	/**
	 * Questo metodo elimina dal database le targhe che contiene il pannello e alle quali è stata
	 * messa la spunta mediante una serie di toccamenti. Quando l'elemento viene spuntato viene 
	 * memorizzata la sua posizione e il suo stato. Alla conferma viene quindi ciclato l'insieme
	 * degli elementi e viene controllato lo stato degli elementi. Se lo stato è spuntato allora
	 * viene effettivamente eseguita la cancellazione dal DB, in modo da evitare molti problemi di
	 * integrità referenziale. 
	 * 
	 */
	public void DeleteVehicles()
	{
		// Nothing is deleted until the user confirms. For each selected row, its weights go first,
		// then the vehicle, then the photo file PHOTOS_DIRECTORY/<id>.png (vehicle 42 uses
		// ".../42.png"). This order leaves no weight rows pointing at a removed vehicle id.
		AlertDialog.Builder alert = new AlertDialog.Builder(VehiclesActivity.this);
		
		alert.setMessage(getResources().getString(R.string.activity_show_vehicles_delete_dialog));
		alert.setNegativeButton(getResources().getString(R.string.cancel), null);
		alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Rows stay in the layout during this loop and are only rebuilt by SearchTarga
				// afterwards, so child indices do not shift while iterating.
				for(int i = 0; i < pnlVehicles_show.getChildCount(); i++)
				{
					UcVehicleItem _uc = (UcVehicleItem)pnlVehicles_show.getChildAt(i);
					Vehicle _vehicle = _uc.getVehicle();
					if (_uc.getSelected() == true)
					{
						int _id = _vehicle.getID();
												
						// Check if weight exist
						Weight[] _weights = _dbManager.getWeights(_id);
						if (_weights != null)
						{
							for (Weight _weight : _weights)
							{
								_dbManager.DeleteWeight(_weight.getID());
							}
						}
						
						// Elimino il veicolo dal db
						_dbManager.DeleteVehicle(_vehicle.getID());
						
						// Elimino la foto se esiste
						File _img = new File(Constant.PHOTOS_DIRECTORY + "/" + String.valueOf(_vehicle.getID()) + ".png");
						// A vehicle without a photo is normal, and the result of delete() is not
						// checked.
						if (_img.exists())
						{
							_img.delete();
						}
					}
				}
				// Refresh xml layout
				SearchTarga("");
			}
		});
		alert.show();
	}
	
	/**
	 * Questo metodo, dopo la conferma dell'utente, elimina dal database tutti i veicoli
	 * insieme alle relative pesate e alle foto associate.
	 * 
	 */
	public void DeleteAllVehicles()
	{
		// Reached only when nothing is selected. It queries the database with an empty filter
		// instead of using the rows on screen, so the set it deletes does not depend on the
		// visible list or an active search.
		AlertDialog.Builder alert = new AlertDialog.Builder(VehiclesActivity.this);
		
		alert.setMessage(getResources().getString(R.string.activity_show_vehicles_delete_all_dialog));
		alert.setNegativeButton(getResources().getString(R.string.cancel), null);
		alert.setPositiveButton(getResources().getString(R.string.delete_all), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Recupero tutti i veicoli
				Vehicle[] _vehicles = _dbManager.getVehicles("");
				
				// Same per-vehicle order as DeleteVehicles: weights, then vehicle, then photo.
				for (Vehicle v : _vehicles)
				{
					int _id = v.getID();
					
					// Check if weight exist
					Weight[] _weights = _dbManager.getWeights(_id);
					if (_weights != null)
					{
						for (Weight _weight : _weights)
						{
							_dbManager.DeleteWeight(_weight.getID());
						}
					}
					_dbManager.DeleteVehicle(v.getID());
					
					// Elimino la foto se esiste
					File _img = new File(Constant.PHOTOS_DIRECTORY + "/" + String.valueOf(v.getID()) + ".png");
					if (_img.exists())
					{
						_img.delete();
					}
				}
				
				// Refresh xml layout
				SearchTarga("");
			}
		});
		alert.show();
	}
	
	/**
	 * Questo metodo esegue le operazioni per condividere le targhe tramite il menu di condivisione.
	 * Viene quindi selezionato l'elemento convertito in stringa e si compone la stringa
	 * da passare al menu di condivisione. La stringa può essere quindi elaborata da altri dispositivi
	 * come bluetooth o da altre applicazioni che lavorano con testi o affini.
	 * 
	 */
	private void ShareVehicles()
	{
		// Intestazione
		String _header = String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s",
				getResources().getString(R.string.export_text_id),
				getResources().getString(R.string.export_text_date_time),
				getResources().getString(R.string.export_text_plate),
				getResources().getString(R.string.export_text_UM),
				getResources().getString(R.string.export_text_net),
				getResources().getString(R.string.export_text_gross),
				getResources().getString(R.string.export_text_tare),
				getResources().getString(R.string.export_text_threshold),
				getResources().getString(R.string.export_text_axles));
		
		// Corpo
		String _message = "";
		
		// String to set decimals in the right position
		String _decimals = String.valueOf(_scale.getDecimals());

		
		// Check the selection of the items
		UcVehicleItem[] _vehicles = getSelectedItems();
		
		// Se l'utente ha scelto mostro si crea un array di stringhe con i dati,
		// altrimenti viene creato l'array di stringhe per tutti gli elementi
		if (getSelectedItems().length > 0)
		{
			// Itero gli elementi selezionati
			for(UcVehicleItem _uc : _vehicles)
			{
				// Recupero il veicolo selezionato
				Vehicle _vehicle = _uc.getVehicle();
				
				// Recupero gli assali del veicolo
				Weight[] _weights = _dbManager.getWeights(_vehicle.getID());
				
				// One line per vehicle: id;end date;plate;UM;net;gross;tare;threshold; followed by
				// one net value and a ';' for each axle weight. The precision pattern is built by
				// concatenation, so 2 decimals gives "%.2f". Example: id 7 with axles of 1200 and
				// 800 gives "7;…;1200.00;800.00;". String.format uses the default locale, so the
				// decimal separator can be a comma, e.g. "1200,00".
				_message = _message + String.format("%d;%s;%s;%s;%." + _decimals + "f;%." + _decimals + 
						"f;%." + _decimals + "f;%." + _decimals + "f;",
						_vehicle.getID(),
						_vehicle.getEndDateToLongString(),
						_vehicle.getTarga(),
						_uc.getUM(),
						_uc.getNet(),
						_uc.getGross(),
						_uc.getTare(),
						_settings.TargetValue);
				
				if (_weights != null)
				{
					for (Weight _weight : _weights)
					{
						_message = _message + String.format("%." + _decimals + "f;", _weight.getNet());
					}
				}

				// The line ends with a newline. The header row has nine fixed columns, so the
				// per-axle columns follow without a heading.
				_message = _message + String.format("\n");
			}
		}
		else
		{
			// Itero tutti gli elementi presenti e li aggiungo tutti
			for(int i = 0; i < pnlVehicles_show.getChildCount(); i++)
			{
				// Recupero il veicolo selezionato
				UcVehicleItem _uc = (UcVehicleItem)pnlVehicles_show.getChildAt(i);
				// Same row format as the selected-items branch, applied to every shown row.
				Vehicle _vehicle = _uc.getVehicle();
				
				// Recupero gli assali del veicolo
				Weight[] _weights = _dbManager.getWeights(_vehicle.getID());
				
				_message = _message + String.format("%d;%s;%s;%s;%." + _decimals + "f;%." + _decimals +
						"f;%." + _decimals + "f;%." + _decimals + "f;",
						_vehicle.getID(),
						_vehicle.getEndDateToLongString(),
						_vehicle.getTarga(),
						_uc.getUM(),
						_uc.getNet(),
						_uc.getGross(),
						_uc.getTare(),
						_settings.TargetValue);
				
				if (_weights != null)
				{
					for(Weight _weight : _weights)
					{
						_message = _message + String.format("%." + _decimals + "f;", _weight.getNet());
					}
				}
				
				_message = _message + String.format("\n");
			}
		}
		
		// Se la stringa è nulla esco senza fare nulla, altrimenti 
		// procedo con l'invio attraverso i canali del dispositivo
		if (_message.trim().length() > 0)
		{
			// Componiamo il messaggio finale da inviare
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
	        // The header is prepended to the body. The intent is sent only when at least one row
	        // was written.
	        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", _header, _message));
	        // A generic text MIME type, so any app that accepts text can appear in the chooser.
	        sendIntent.setType("text/*");
	        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.activity_show_vehicles_share_to)));
		}
	}
	
	/**
	 * Questo metodo istanzia un dialog all'interno del quale vengono mostrati i dettagli di ogni veicolo
	 * del quale vogliamo mostrare i dettagli. Il numero di pesate è variabile. Istanzia un dialog, quindi 
	 * compone i riferimenti agli elementi del layout assegnando il riferimento. Successivamente recupera i 
	 * dati del veicolo e li assegna al layout del dialog per poi lanciare la visualizzazione della finestra di 
	 * dialogo.
	 * 
	 * @param vehicle Informazioni relative al veicolo del quale si chiede il visionamento dei dettagli
	 */	
	private void ShowVehiclesDetails(Vehicle vehicle)
	{
		// Any exception while building the dialog is shown as a toast with its message instead of
		// propagating.
		try
		{
			// Istanzio il dialog
			Dialog dialog = new Dialog(this);
			
			// Recupero il layout
			dialog.setContentView(R.layout.dialog_vehicle_details);
			
			// Imposto il titolo
			dialog.setTitle(String.format("%d - %s", vehicle.getID(), vehicle.getTarga()));
			
			// Recupero i campi
			TextView lblDateTime = (TextView)dialog.findViewById(R.id.lblDateTime_dialog);
			TextView lblNet = (TextView)dialog.findViewById(R.id.lblNet_dialog);
			LinearLayout pnlWeights = (LinearLayout)dialog.findViewById(R.id.pnlWeights_dialog); 
			
			// Imposto i valori
			lblDateTime.setText(vehicle.getEndDateToShortString());
			
			// Pesate
			// Check if weight exist
			Weight[] _weights = _dbManager.getWeights(vehicle.getID());
			// The total net is the sum of all axle nets, e.g. 1500.5 and 2000 give 3500.5. The
			// unit stays "kg" when there are no weights; otherwise it takes the unit of the last
			// weight.
			float _net = 0f;
			String _um = "kg";
			if (_weights != null)
			{
				for (int i = 0; i < _weights.length; i++)
				{
					UcAxleWeight _uc = new UcAxleWeight(getApplicationContext(), _weights[i]);
					_uc.setDecimals(_scale.getDecimals());
					// Axle numbers are 1-based and follow the order of the weights array.
					_uc.setAxleNumber(i + 1);
					pnlWeights.addView(_uc);
					
					_net = (float)(_net + _weights[i].getNet()); 
					_um = _weights[i].getUM();
				}
			}
			lblNet.setText(String.format("%." + _scale.getDecimals() + "f %s", _net, _um));
			
			// Faccio vibrare il cellulare
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{	
					// Vibrate
					Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for 100 ms. Because it is posted, it runs after this method,
					// including dialog.show(), has returned.
					vibe.vibrate(100);
				}
			});
			
			// Posso mostrare il dialog
			dialog.show();
		}
		catch (Exception ex)
		{
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Questo metodo esegue le operazioni di stampa delle targhe che contiene il pannello e alle quali è stata
	 * messa la spunta mediante una serie di toccamenti. Quando l'elemento viene spuntato viene 
	 * memorizzata la sua posizione e il suo stato. Alla conferma viene quindi ciclato l'insieme
	 * degli elementi e viene controllato lo stato degli elementi. Se lo stato è spuntato allora
	 * viene effettivamente eseguita la stampa. 
	 * 
	 */
	private void PrintVehicles()
	{
		// Individuo se posso procedere alla stampa
		PrinterBluetooth _printer = new PrinterBluetooth(_settings.PrinterAddress);
		if (_printer.getDevice() != null)
		{
			// Collects all shown rows when nothing is selected, otherwise only the selected ones,
			// in layout order. Only their IDs are passed to the print formatter.
			final ArrayList<Vehicle> _tmp = new ArrayList<Vehicle>();
			
			// Check the selection of the items
			boolean exportAll = (getSelectedItems().length == 0);
			
			for(int i = 0; i < pnlVehicles_show.getChildCount(); i++)
			{
				final UcVehicleItem _uc = (UcVehicleItem)pnlVehicles_show.getChildAt(i);
				
				if (exportAll)
				{
					_tmp.add(_uc.getVehicle());
				}
				else
				{
					if (_uc.getSelected())
					{
						_tmp.add(_uc.getVehicle());
					}
				}
			}

			// Trasformo la lista di Vehicle in un array di interi con gli ID
			int[] _items = new int[_tmp.size()];
			for(int i = 0; i < _tmp.size(); i++)
			{
				_items[i] = _tmp.get(i).getID();
			}

			// Mostro il dialog modale 
			final ProgressDialog _dialog = new ProgressDialog(this);
			// The dialog cannot be dismissed by the user. The worker thread always posts its
			// dismissal at the end, whatever the outcome.
			_dialog.setCancelable(false);
			_dialog.setCanceledOnTouchOutside(false);
			_dialog.setMessage(getResources().getString(R.string.printer_printing));
			_dialog.show();
			
			// Creo il thread per la stampa del documento
			Thread _printThread = new Thread(new Runnable()
			{
				// Runs off the UI thread so connecting and printing do not block the screen. Every
				// UI change goes through _handler, which was created on the thread that built the
				// activity.
				@Override
				public void run()
				{
					ClassExport _export = new ClassExport(getApplicationContext());
					// Setto i decimali con la risoluzione della bilancia
					_export.SetDecimals(_scale.getDecimals());
					// Individuo la stringa con la formattazione della stampa dei veicoli
					String _printFormat = _export.GenerateVehiclePrint(_items);
					
					// Connessione alla stampante
					_printer.Connect();
					
					// The steps run in order: connect, check paper, print. Each failure shows its
					// own message, and the two hardware failures also play a tone.
					if (_printer.isConnected())
					{
						if (_printer.CheckPaper())
						{
							// Invio il testo alla stampante
							if (!_printer.Print(_printFormat))
							{
								_handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_error), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						else
						{
							_handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_no_paper), Toast.LENGTH_LONG).show();
									
									// Segnalo l'errore con un beep
									_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
								}
							});
						}
					}
					else
					{
						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_no), Toast.LENGTH_LONG).show();
								
								// Segnalo l'errore con un beep
								_tone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
							}
						});
					}
					
					// Dispose del connettore bluetooth
					if (_printer != null && _printer.isConnected())
					{
						// Disconnects only when a connection was actually made.
						_printer.Disconnect();
					}
					
					// Rimuovo il dialog se visibile alla fine della stampa
					_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Reached on every path, so the non-cancelable dialog is always
							// closed.
							_dialog.dismiss();
						}
					});
				}
			});
			
			// Avvio il thread per stampare i dati
			_printThread.start();
		}
		else
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.printer_not_setted), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Questo metodo attiva la tastiera a scomparsa e permette l'utilizzo normale della tastiera mostrando
	 * appunto la tastiera virtuale.
	 * 
	 */
    private void ShowVirtualKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED is a toggle. It is called right after the search dialog is shown so the
		// keyboard opens with it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    
	/**
	 * Questo metodo nasconde la tastiera, ad esempio alla conferma della ricerca
	 * di una targa.
	 * 
	 */
	private void HideVirtualKeyboard()
    {
    	 // Changes the window's soft-input state so the keyboard stays hidden after a search is
    	 // confirmed.
    	 this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
	
	/**
	 * Questo metodo sovrascrive il metodo di default richiamato, e fornisce come parametro
	 * l'istanza che ha richiamato la stessa. Permette quindi di definire i componenti grafici
	 * della schermata al fine di poter scrivere del codice all'interno di procedure specializzate
	 * per la gestione grafica della parte dell'activity. Permette quindi di recuperare la label,
	 * i pulsanti e aggiungere destinazione d'uso tramite le callback da assegnare a ciascun 
	 * pulsante.
	 * 
	 * @param savedInstance Istanza con tutte le variabili da recuperare per ridare vita all'activity che veniva chiuso
	 */
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		// Order matters. setContentView must come before InitializeDesigner finds views, and
		// settings, database and views must all exist before SearchTarga uses them.
		super.onCreate(savedInstance);
		
		// Load and show main view
		setContentView(R.layout.activity_vehicles);
		
		// Set the action bar
		ActionBar _bar = getActionBar();
		_bar.setHomeButtonEnabled(true);
		_bar.setDisplayHomeAsUpEnabled(true);
		_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_actionbar));
		_bar.setSubtitle(getResources().getString(R.string.Application_name));
		
		// Recupero la struttura di default delle impostazioni 
		_settings = new ClassSettings(getSharedPreferences(Constant.SETTINGS_NAME, Activity.MODE_PRIVATE));
		_settings.LoadSettings();
		
		// Decimals handed on by the main screen (the saved scale file's value otherwise)
		_scale.setDecimals(getIntent().getIntExtra("scale_decimals", _scale.getDecimals()));
		
		// Database Manager
		_dbManager = new DatabaseManager(getApplicationContext());
		
		// Assign all the refernces at the controls
		InitializeDesigner();
				
		// Show the vehicles (no filter)
		SearchTarga("");
	}
	
	/**
	 * Questo metodo fa propria l'intercettazione del pulsante fisico di back. L'utilizzo del pulsante
	 * deve riportare alla schermata principale. Devo anche eliminare la finestra corrente in modo
	 * da rimuoverla dallo stack di navigazione.
	 * 
	 */
	@Override
	public void onBackPressed()
	{ 
		// Back always goes explicitly to MainActivity and finishes this screen, whatever the back
		// stack holds.
		Intent _home = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(_home);
		finish();
		super.onBackPressed();
	}
    
	/**
	 * Questo gestore fa proprio l'evento liberare i contenitori di dati utilizzati all'interno dell'
	 * app in quanto non più necessari per il buon funzionamento del prodotto software.
	 * Si occupa anche con una specifica di chiudere la connessione al database client, in modo da evitare
	 * qualunque tipo di problema di comunicazione o null pointer exception, che certamente non giovano al buon
	 * funzionamento dell'app.
	 * 
	 */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Close all connections
    	if (_dbManager != null)
    	{
    		// The null check covers the activity being destroyed before onCreate assigned the
    		// database manager.
    		_dbManager.CloseConnection();
    	}
    }
	
    /**
	 * Questo evento crea il menu in alto a destra, associando il menu e la gestione dello stesso
	 * all'interno di una procedura. Questo metodo si occupa solamente di instanziare il menu
	 * e di memorizzarne l'istanza.
	 * 
	 * @param menu Menu principale della finestra della activity.
	 * @return true L'ho creato e lo posso mostrare 
	 */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Load and show menu buttons
		getMenuInflater().inflate(R.menu.menu_vehicles, menu);
		// Stored because onPrepareOptionsMenu works on this saved reference, not on its parameter.
		_menu = menu;
		
		return true;
	}
	
	/**
	 * Questo evento viene richiamato prima della visualizzazione del menu, quindi è il caso di intercettare
	 * il punto giusto dell'activity per andare a filtrare le azioni da fare all'attivazione del menu a comparsa
	 * posto in alto a destra. Si occupa di gestire la visualizzazione di ogni singolo pulsante.
	 * 
	 * @param menu Menu usato per la visualizzazione dei pulsanti con le icone da mostrare.
	 * @return true Ritorna sempre vero in quanto è necessario donare al sistema la possibilità di considerare il prodotto come creato da usare.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Manage the visibility of menu buttons
		if (_filterApplied)
		{
			// Search is always visible, and undo only while a filter is active. The print item
			// follows the usePrinter setting.
			_menu.findItem(R.id.menu_action_search_targa_undo).setVisible(true);
			_menu.findItem(R.id.menu_action_search_targa).setVisible(true);
		}
		else
		{
			_menu.findItem(R.id.menu_action_search_targa).setVisible(true);
			_menu.findItem(R.id.menu_action_search_targa_undo).setVisible(false);
		}
		
		_menu.findItem(R.id.menu_action_print).setVisible(_settings.usePrinter);
		
		return true;
	}
	
	/**
	 * Questo gestore si occupa di catturare un tocco di un elemento all'interno del menu e cerca di
	 * capire che tipo di operazione ha richiesto l'utente. In questo particolare gestore viene effettuato
	 * lo swich tra le operazioni possibili per il componente grafico all'interno dell'activity. 
	 * Le operazioni possono essere il ritorno alla schermata principale, la ricerca per targa, l'eliminazione,
	 * la condivisione, l'esportazione in PDF e la stampa dei veicoli.
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Torna alla schermata principale
				onBackPressed();
				break;
			// The flag is cleared before SearchTarga so the menu refresh it triggers hides the
			// undo item.
			case R.id.menu_action_search_targa_undo:
				// Disattivo il filtro
				_filterApplied = false;
				
				// Refresh xml layout
				SearchTarga("");
				break;
			case R.id.menu_action_search_targa:
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getResources().getString(R.string.activity_show_vehicles_search));
				alert.setMessage("");
				// Set an EditText view to get user input 
				final EditText input = new EditText(this);
				alert.setView(input);

				// Alert dialog managed events
				alert.setNegativeButton(getResources().getString(R.string.cancel), null);
				alert.setPositiveButton(getResources().getString(R.string.search), new DialogInterface.OnClickListener()
				{
					// The input is trimmed, so whitespace-only text counts as no filter. The flag
					// is set before SearchTarga so its menu refresh already shows or hides undo.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Nascondo la tastiera
						HideVirtualKeyboard();
						
						// Recupero il filtro di ricerca
						String _filter = input.getText().toString().trim();
						
						// Posso attivare l'azione di annullamento filtro solo se ho un filtro valorizzato e diverso dal vuoto
						_filterApplied = (_filter.trim().length() > 0);
						
						// Refresh xml layout
						SearchTarga(_filter);
					}
				});
				alert.show();
				
				// Shown after the dialog so the keyboard appears together with the search field.
				ShowVirtualKeyboard();
			}
				break;
			// No selection deletes all vehicles; otherwise only the selected rows. Both ask for
			// confirmation first.
			case R.id.menu_action_delete:
				// Azione di eliminazione
				if (getSelectedItems().length == 0)
				{
					DeleteAllVehicles();
				}
				else
				{
					DeleteVehicles();
				}
				break;
			case R.id.menu_action_share:
				// Eseguo la condivisione via bluetooth o altri canali esterni
				ShareVehicles();
				break;
			case R.id.menu_action_export_PDF:
			{
				// Reset del flag
				_exported = false;
				
				// Start exporting
				final ClassExport _export = new ClassExport(getApplicationContext());
				// Setto i decimali con la risoluzione della bilancia
				_export.SetDecimals(_scale.getDecimals());
				// The file name is fixed here on the UI thread before the worker starts. The same
				// File is used by both the Show and Share buttons.
				final File _exportFile = new File(_export.GenerateExportFilename());
				
				// Show a dialog
				final ProgressDialog _dialog = new ProgressDialog(VehiclesActivity.this);
				_dialog.setCancelable(false);
				_dialog.setCanceledOnTouchOutside(false);
				_dialog.setMessage(getResources().getString(R.string.export_exporting_pdf));
				// Runs only after the worker posts the dismissal, so _exported holds this run's
				// result. It offers view or share on success and a toast otherwise.
				_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						if (_exported)
						{
							// Prendo in considerazione l'opzione di mostrare al volo l'esportazione e avvisare l'utente
							AlertDialog.Builder _builder = new AlertDialog.Builder(VehiclesActivity.this);
							_builder.setTitle(getResources().getString(R.string.export_completed));
							_builder.setMessage(getResources().getString(R.string.activity_show_vehicles_action_dialog_export));
							// Show
							_builder.setNeutralButton(getResources().getString(R.string.show), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									// Apro il documento con un'app relativa
									try
									{
										Intent _intent = new Intent();
										_intent.setAction(android.content.Intent.ACTION_VIEW);
										// Failure to find or start a PDF viewer is caught and
										// reported with a toast.
										_intent.setDataAndType(Uri.fromFile(_exportFile), "application/pdf");
										_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(_intent);
									}
									catch (Exception ex)
									{
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.export_opening_pdf_error), Toast.LENGTH_LONG).show();
									}
								}
							});
							// Share
							_builder.setPositiveButton(getResources().getString(R.string.share), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									// Condivido un documento tramite altri mezzi di condivisione
									try
									{
										Intent intent = new Intent();
								        intent.setAction(Intent.ACTION_SEND);
								        // A wildcard type with the file as stream, so any app that
								        // accepts attachments is offered.
								        intent.setType("*/*");
								        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(_exportFile));
										startActivity(Intent.createChooser(intent, getResources().getString(R.string.activity_show_vehicles_share_to_pdf)));
									}
									catch (Exception ex)
									{
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.export_error), Toast.LENGTH_LONG).show();
									}
								}
							});
							_builder.setNegativeButton(getResources().getString(R.string.nothing), null);
							AlertDialog _alert = _builder.create();
							_alert.show();
						}
						else
						{
							// Unable to export
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.export_error), Toast.LENGTH_LONG).show();
						}
					}
				});
				_dialog.show();
				
				// Esporto i vehicles
				final ArrayList<Vehicle> _vehicles = new ArrayList<Vehicle>();
				
				// Check the selection of the items
				boolean exportAll = (getSelectedItems().length == 0);
				
				// Same selection rule as printing: everything shown when nothing is selected,
				// otherwise only the selected rows.
				for(int i = 0; i < pnlVehicles_show.getChildCount(); i++)
				{
					final UcVehicleItem _uc = (UcVehicleItem)pnlVehicles_show.getChildAt(i);
					
					if (exportAll)
					{
						_vehicles.add(_uc.getVehicle());
					}
					else
					{
						if (_uc.getSelected())
						{
							_vehicles.add(_uc.getVehicle());
						}
					}
				}
				
				// Start export in new thread
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The list was filled on the UI thread before the thread started, so the
						// worker sees its full contents.
						Vehicle[] _items = new Vehicle[_vehicles.size()];
						_items = _vehicles.toArray(_items);
						
						// Stored for the dismiss listener, which runs after the post below.
						_exported = _export.ExportToPdf(_items, _exportFile);
							
						// Update interface
						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Dismiss the dialog
								_dialog.dismiss();
								
							}
						});
					}
				}).start();
				
				// Exit
				break;
			}
			case R.id.menu_action_print:
				PrintVehicles();
				break;
		}
		
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}
	
	/**
	 * One listener is shared by all rows. The cast assumes it is only set on UcVehicleItem, and
	 * returning true consumes the long click, so lifting the finger leaves the selection alone.
	 */
	private View.OnLongClickListener itemLongClick = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			UcVehicleItem _uc = (UcVehicleItem)v;
    		ShowVehiclesDetails(_uc.getVehicle());
			return true;
		}
	};
}
