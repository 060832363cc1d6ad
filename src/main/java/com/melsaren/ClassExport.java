/*
 * Turns stored vehicles and their axle weights into either a PDF report or text for a receipt
 * printer. Both paths read data through DatabaseManager, and they take the target value and print
 * heading from ClassSettings, which the constructor loads once. Each path sums the weights' gross
 * values, subtracts the tare to get net, and takes the unit from the last weight. Any axle whose
 * net exceeds a non-zero target is flagged with an asterisk. SetDecimals chooses the decimal
 * places used in every number; they stay at zero until it is called.
 */
package com.melsaren;

import android.content.Context;
import android.media.ExifInterface;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.melbevel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassExport {
	private ClassDebug debug = new ClassDebug();

	private Context _context = null;
	private DatabaseManager _dbManager = null;
	private ClassSettings _settings = null;

	/**
	 * Decimal places spliced into each format string; for example, 2 yields "%8.2f".
	 */
	private int _decimals = 0;
	private BaseFont _fontNormal = null;
	private BaseFont _fontBold = null;

	public ClassExport(Context context) {
		_context = context;
		_dbManager = new DatabaseManager(context);

		_settings = new ClassSettings(context.getSharedPreferences(Constant.SETTINGS_NAME, Context.MODE_PRIVATE));
		_settings.LoadSettings();

	}

	public void SetDecimals(int value) {
		_decimals = value;
	}

	/**
	 * Writes one letter-size page per vehicle to fileExport and returns true only if the document
	 * was written and closed. Any exception is logged and yields false, and a null array yields a
	 * document with no vehicle pages.
	 */
	public boolean ExportToPdf(Vehicle[] vehicles, File fileExport) {
		boolean _result = false;
		// _y is the current baseline in PDF points, measured up from the page bottom, and it is
		// lowered as rows are written.
		float _y = 0;
		float _margin = 50;

		Weight[] _weights = null;

		Document document = new Document();
		document.addAuthor("Acme Weighing - Acme Wheel Weigher");
		document.addCreationDate();
		document.addProducer();
		document.addCreator("Acme Weighing");
		document.addTitle("Export");
		document.setPageSize(PageSize.LETTER);

		try {
			PdfWriter _writer = PdfWriter.getInstance(document, new FileOutputStream(fileExport));
			document.open();

			PdfContentByte _content = _writer.getDirectContent();

            _fontNormal = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            _fontBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);

			_y = document.getPageSize().getHeight() - _margin;

			if (vehicles != null) {
				for (Vehicle _vehicle : vehicles) {
					// Each vehicle starts at the top of a fresh page: on letter size this is 792 -
					// 50 = 742 points.
					_y = document.getPageSize().getHeight() - _margin;

					_weights = _dbManager.getWeights(_vehicle.getID());
					// getWeights gives null for a vehicle without weights: its page lists no axles.
					if (_weights == null) { _weights = new Weight[0]; }
					float _gross = 0;
					float _tare = 0;
					float _net = 0;
					String _um = "kg";

                    // Tare comes from the vehicle, and gross is the sum of its axle weights; for
                    // example, axles of 3000 and 2500 with a tare of 1500 give a gross of 5500 and
                    // a net of 4000.
                    _tare = _vehicle.getTare();

					for (Weight tmpWeight : _weights) {
						_gross = _gross + (float) tmpWeight.getGross();
						// The last weight's unit wins; "kg" remains only when there are no
						// weights.
						_um = tmpWeight.getUM();
					}

					_net = _gross - _tare;

					//region "Vehicle Info"

					WriteLine(_content, String.format("%d - %s", _vehicle.getID(), _vehicle.getTarga()), _fontBold, 20, _margin, _y - 5);
					_y = _y - 20;

					//endregion


					//region "Vehicle Photo"

					File _filePhoto = new File(Constant.PHOTOS_DIRECTORY + "/" + _vehicle.getID() + ".png");
					// The photo is looked up at PHOTOS_DIRECTORY/<id>.png; if it is absent, a
					// placeholder image is drawn in the same 250x250 box.
					if (_filePhoto.exists() == true) {
						Image _photo = Image.getInstance(Constant.PHOTOS_DIRECTORY + "/" + _vehicle.getID() + ".png");
						_photo.setBorder(1);
						_photo.setBorderColor(BaseColor.DARK_GRAY);
						// The bottom-left corner sits 250 points below _y, so with _y at 722 the
						// photo spans heights 472 to 722 on the left margin.
						_photo.setAbsolutePosition(_margin, _y - 250);
						_photo.scaleAbsolute(250, 250);

						// iText rotates counter-clockwise, EXIF orientation is clockwise
						ExifInterface exif = new ExifInterface(_filePhoto.getAbsolutePath());
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								_photo.setRotationDegrees(270);
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								_photo.setRotationDegrees(180);
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								_photo.setRotationDegrees(90);
								break;
						}

						document.add(_photo);

					} else {
						Image _photo = Image.getInstance(Constant.PHOTOS_EMPTY_FILEPATH);
						_photo.setBorder(1);
						_photo.setBorderColor(BaseColor.DARK_GRAY);
						_photo.setAbsolutePosition(_margin, _y - 250);
						_photo.scaleAbsolute(250, 250);
						document.add(_photo);
					}
					_y = _y - 20;

					//endregion


					//region "Weight Info"

					WriteLine(_content, _context.getResources().getString(R.string.export_text_date) + ":", _fontNormal, 16, 310, _y);
					WriteLine(_content, _vehicle.getEndDateToLongString(), _fontNormal, 16, 380, _y);
					_y = _y - 20;

					WriteLine(_content, _context.getResources().getString(R.string.export_text_net) + ":", _fontNormal, 16, 310, _y);
					// With two decimals, a net of 4000 kg formats as " 4000.00kg"; WriteLine then
					// trims away the leading padding.
					WriteLine(_content, String.format("%8." + _decimals + "f%2s", _net, _um), _fontNormal, 16, 380, _y);
					_y = _y - 20;

					WriteLine(_content, _context.getResources().getString(R.string.export_text_gross) + ":", _fontNormal, 16, 310, _y);
					WriteLine(_content, String.format("%8." + _decimals + "f%2s", _gross, _um), _fontNormal, 16, 380, _y);
					_y = _y - 20;

					WriteLine(_content, _context.getResources().getString(R.string.export_text_tare) + ":", _fontNormal, 16, 310, _y);
					WriteLine(_content, String.format("%8." + _decimals + "f%2s", _tare, _um), _fontNormal, 16, 380, _y);
					_y = _y - 20;

					WriteLine(_content, _context.getResources().getString(R.string.export_text_axle) + ":", _fontNormal, 16, 310, _y);
					WriteLine(_content, String.format("%8d", _weights.length), _fontNormal, 16, 380, _y);
					_y = _y - 20;

					//endregion


					//region "Weight Details"

					_y = _y - 160;
					int _counter = 1;

					// _y has just dropped by 160, from 602 to 442, which is below the photo's
					// bottom edge at 472, so the axle table starts clear of it.
					WriteLine(_content, _context.getResources().getString(R.string.export_text_axle_details) + ":", _fontNormal, 16, _margin, _y);
					_y = _y - 10;

					DrawLine(_content, _margin, _y, document.getPageSize().getWidth() - _margin, _y);
					_y = _y - 10;

					// Each axle row uses 30 points: the row number at the margin, the net value 50
					// points to its right, and a rule beneath.
					for (Weight tmpWeight : _weights) {
						_y = _y - 10;

						WriteLine(_content, String.valueOf(_counter), _fontNormal, 16, _margin, _y);

						// A target of 0 turns the asterisk marking off.
						if ((_settings.TargetValue != 0) && (tmpWeight.getNet() > _settings.TargetValue)) {
							WriteLine(_content, String.format("%8." + _decimals + "f%2s *", tmpWeight.getNet(), _um), _fontNormal, 16, _margin + 50, _y);
						} else {
							WriteLine(_content, String.format("%8." + _decimals + "f%2s", tmpWeight.getNet(), _um), _fontNormal, 16, _margin + 50, _y);
						}
						_y = _y - 10;

						DrawLine(_content, _margin, _y, document.getPageSize().getWidth() - _margin, _y);
						_y = _y - 10;

						_counter++;
					}

					//endregion

					document.newPage();
				}
			}

			document.close();
			_result = true;
		} catch (Exception stEx) {
			debug.WriteLog(stEx.getMessage());
		}

		// Closes the document if an exception cut off the normal close above.
		if (document != null) {
			if (document.isOpen() == true) {
				document.close();
			}
		}
		return _result;
	}

	/**
	 * Draws the text, trimmed of outer spaces, as one black text block at (x, y) in the given font
	 * and size.
	 */
	private void WriteLine(PdfContentByte cb, String text, BaseFont font, double size, float x, float y) {
		cb.beginText();
		cb.setColorFill(BaseColor.BLACK);
		try {
			cb.setFontAndSize(font, (float) size);
		} catch (Exception stEx) {

		}
		cb.setTextMatrix(x, y);
		cb.showText(text.trim());
		cb.endText();
	}

	/**
	 * Strokes a horizontal segment from x1 to x2 at height y1.
	 */
	private void DrawLine(PdfContentByte cb, float x1, float y1, float x2, float y2) {
		cb.setCMYKColorStroke(175, 175, 175, 0);
		cb.moveTo(x1, y1);
		cb.lineTo(x2, y1);
		cb.stroke();
	}

	/**
	 * Returns the first nonexistent path of the form EXPORT_DIRECTORY/yyyy-MM-dd_N.pdf for today,
	 * counting N from 1; if _1 and _2 exist, _3 is returned. The file itself is not created here.
	 */
	public String GenerateExportFilename() {
		int _counter = 1;
		String _extension = "pdf";
		String _dateText = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		while (true) {
			String _tmpName = String.format("%s/%s_%d.%s", Constant.EXPORT_DIRECTORY, _dateText, _counter, _extension);
			File _tmp = new File(_tmpName);
			if (_tmp.exists() == false) {
				return _tmpName;
			}

			_counter++;
		}
	}

	/**
	 * Builds the printer text for one stored vehicle: ID, plate and date rows, a separator, one
	 * row per axle, a second separator, then net, gross and tare. Every row ends in '\r', and any
	 * exception makes the method return an empty string.
	 */
	private String GeneratePrintFormatVehicleContent(int IDVehicle) {
		String _result = "";

		try {
			float _gross = 0;
			float _tare = 0;
			float _net = 0;
			String _um = "kg";

			Vehicle _vehicle = _dbManager.getVehicle(IDVehicle);
			Weight[] _weights = _dbManager.getWeights(IDVehicle);
			if (_weights == null) { _weights = new Weight[0]; }
			for (Weight tmpWeight : _weights) {
				_gross = _gross + (float) tmpWeight.getGross();
				_um = tmpWeight.getUM();
			}

			_tare = _vehicle.getTare();
			_net = _gross - _tare;

			//region "Vehicle Info"

			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_id).toUpperCase(), String.valueOf(_vehicle.getID()) + "    ");
			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_plate).toUpperCase(), _vehicle.getTarga() + "    ");

            _result = _result + FixRow(_vehicle.getEndDateToLongString(), "");

			_result = _result + String.format(" " + '\r');
			// FixRow already ends the row with '\r', so this extra '\r' adds an empty line after
			// the separator.
			_result = _result + String.format("%s\r", FixRow("------------------------", ""));

			//endregion

			//region "Weight Details"

			for (int i = 0; i < _weights.length; i++) {
				Weight tmpWeight = _weights[i];

				if ((_settings.TargetValue != 0) && (tmpWeight.getNet() > _settings.TargetValue)) {
					_result = _result + FixRow(_context.getResources().getString(R.string.export_text_axle).toUpperCase() + "  " + String.valueOf(i + 1), String.format("%8." + String.valueOf(_decimals) + "f%s *", _weights[i].getNet(), _weights[i].getUM()));
				} else {
					_result = _result + FixRow(_context.getResources().getString(R.string.export_text_axle).toUpperCase() + "  " + String.valueOf(i + 1), String.format("%8." + String.valueOf(_decimals) + "f%s  ", _weights[i].getNet(), _weights[i].getUM()));
				}
			}

			_result = _result + String.format("%s\r", FixRow("------------------------", ""));

			//endregion

			//region "Weight Info"

			_result = _result + String.format("%c", (char) 2);
			// The net row is preceded by char 2 and followed by char 0; these control characters
			// are sent straight to the printer.
			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_net).toUpperCase(), String.format("%8." + String.valueOf(_decimals) + "f%s  ", _net, _um));

			_result = _result + String.format("%c", (char) 0);
			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_gross).toUpperCase(), String.format("%8." + String.valueOf(_decimals) + "f%s  ", _gross, _um));
			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_tare).toUpperCase(), String.format("%8." + String.valueOf(_decimals) + "f%s  ", _tare, _um));

			//endregion

			_result = _result + String.format(" " + '\r');
			// Together with the line above and the one below, three space-only lines close each
			// vehicle's block.
			_result = _result + String.format(" " + '\r');
			_result = _result + String.format(" " + '\r');
		} catch (Exception stEx) {
			_result = "";
			debug.WriteLog("Error GenerateVehiclePrint: " + stEx.getMessage());
		}

		return _result;
	}

	/**
	 * Returns the heading row followed by one vehicle's content; if that content fails, only the
	 * heading is returned.
	 */
	public String GenerateVehiclePrint(int IDVehicle) {
		String _result = "";

		_result = _result + String.format("%s\r", _settings.IntestazioneStampa);

		_result = _result + GeneratePrintFormatVehicleContent(IDVehicle);

		return _result;
	}

	/**
	 * Starts with BEL and the heading, then appends each vehicle's block. Vehicles whose content
	 * comes back blank are skipped, so an empty array yields only those two parts.
	 */
	public String GenerateVehiclePrint(int[] IDVehicles) {
		String _result = "";

		_result = _result + String.format("%c", (char) 7);  //BEL
		_result = _result + String.format("%s\r", _settings.IntestazioneStampa);

		for (int _id : IDVehicles) {
			String _res = GeneratePrintFormatVehicleContent(_id);
			if (_res.trim().length() > 0) {
				_result = _result + String.format("%s", _res);
			}
		}
		return _result;
	}

	/**
	 * Builds a 24-character row ending in '\r'. With only sx, it is left-aligned; with only dx, it
	 * is right-aligned. Otherwise sx is left-aligned in 24 - (dx length + 1) columns, followed by
	 * a space and dx: "NET" with an 11-character value gets width 12, so 12 + 1 + 11 = 24. If both
	 * are empty, the last branch gives 24 spaces. Longer text is not cut, so the row can exceed
	 * 24.
	 */
	private String FixRow(String sx, String dx) {
		String _result = "";
		int _rowMaxWidth = 24;

		if (sx.length() > 0 && dx.length() == 0) {
			_result = String.format("%-" + _rowMaxWidth + "s", sx);
		} else if (sx.length() == 0 && dx.length() > 0) {
			_result = String.format("%" + _rowMaxWidth + "s", dx);
		} else {
			_result = String.format("%-" + String.valueOf(_rowMaxWidth - (dx.length() + 1)) + "s %s", sx, dx);
		}

		_result = String.format("%s\r", _result);
		return _result;
	}

	/**
	 * Formats weights that are not tied to a stored vehicle, using the given tare and the current
	 * date in DATE_FORMAT_LONG in place of ID, plate and end date. It starts with char 0 and the
	 * heading, and it puts char 4 after the net row. On any exception the whole result, heading
	 * included, becomes empty.
	 */
	public String GeneratePartialPrintFormat(Weight[] weights, float tare) {
		String _result = "";

		_result = _result + String.format("%c", (char) 0);
		_result = _result + String.format("%s\r", _settings.IntestazioneStampa);

		try {
			float _gross = 0;
			float _tare = 0;
			float _net = 0;
			String _um = "kg";

			if (weights != null) {
				for (Weight tmpWeight : weights) {
					_gross = _gross + (float) tmpWeight.getGross();
					_um = tmpWeight.getUM();
				}
			}

			_tare = tare;
			_net = _gross - _tare;

			//region "Vehicle Info"

			_result = _result + FixRow(new SimpleDateFormat(Constant.DATE_FORMAT_LONG).format(new Date()), "");

			_result = _result + String.format(" " + '\r');
			_result = _result + String.format("%s\r", FixRow("------------------------", ""));

			//endregion

			//region "Weight Details"

			for (int i = 0; i < weights.length; i++) {
				Weight tmpWeight = weights[i];

				if ((_settings.TargetValue != 0) && (tmpWeight.getNet() > _settings.TargetValue)) {
					_result = _result + FixRow(_context.getResources().getString(R.string.export_text_axle).toUpperCase() + "  " + String.valueOf(i + 1), String.format("%8." + String.valueOf(_decimals) + "f%s *", weights[i].getNet(), weights[i].getUM()));
				} else {
					_result = _result + FixRow(_context.getResources().getString(R.string.export_text_axle).toUpperCase() + "  " + String.valueOf(i + 1), String.format("%8." + String.valueOf(_decimals) + "f%s  ", weights[i].getNet(), weights[i].getUM()));
				}
			}

			_result = _result + String.format("%s\r", FixRow("------------------------", ""));

			//endregion

			//region "Weight Info"

			_result = _result + String.format("%c", (char) 2);
			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_net).toUpperCase(), String.format("%8." + String.valueOf(_decimals) + "f%s  ", _net, _um));

			_result = _result + String.format("%c", (char) 4);
			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_gross).toUpperCase(), String.format("%8." + String.valueOf(_decimals) + "f%s  ", _gross, _um));
			_result = _result + FixRow(_context.getResources().getString(R.string.export_text_tare).toUpperCase(), String.format("%8." + String.valueOf(_decimals) + "f%s  ", _tare, _um));

			//endregion

			_result = _result + String.format(" " + '\r');
			_result = _result + String.format(" " + '\r');
			_result = _result + String.format(" " + '\r');
		} catch (Exception stEx) {
			_result = "";
			debug.WriteLog("Error GenerateVehiclePrint: " + stEx.getMessage());
		}

		return _result;
	}
}
