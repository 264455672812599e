/*
 * Launcher screen that, on a button press, shows the install's UUID, plus the device IMEI when
 * readable, as text and as a QR code, then lets the user return to the initial view.
 * loadDeviceInfo reads the IMEI only below Android Q, requesting READ_PHONE_STATE if needed, and
 * onRequestPermissionsResult calls showDeviceInfo whether or not it was granted. The button's
 * listener is switched between loadDeviceInfo and resetScreen as the screen toggles, and onPause
 * puts the screen back in its initial state. The privacy link is built from HTML with its
 * underline turned off.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

public class MainActivity extends BaseFidoActivity {

	/**
	 * Builds a small JSON-style object keyed by the UUID and IMEI label strings and encodes it at
	 * the highest error-correction level. Each module is painted black or the given background
	 * color, and the result is scaled to a square imageWidth pixels wide. Example: a 25x25 matrix
	 * scaled to 500 gives 20 pixels per module.
	 */
	private Bitmap createQrBitmap(String uuid, String imei, int imageWidth, int color) throws WriterException {

		StringBuilder sb = new StringBuilder("{");
		sb.append("\"").append(getString(R.string.string_uuid_msg)).append("\" : \"").append(uuid).append("\"");

		if (imei != null) {
			sb.append(", \"").append(getString(R.string.string_imei_msg)).append("\" : \"").append(imei).append("\"");
		}
		sb.append("}");

		ByteMatrix bitMatrix = Encoder.encode(sb.toString(), ErrorCorrectionLevel.H).getMatrix();
		Bitmap bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < bitMatrix.getHeight(); y++) {
			for (int x = 0; x < bitMatrix.getWidth(); x++) {
				bitmap.setPixel(x, y, bitMatrix.get(x, y) == 1 ? Color.BLACK : color);
			}
		}
		// Filtering is off so module edges stay sharp; a square target fits because QR matrices
		// are square.
		return Bitmap.createScaledBitmap(bitmap, imageWidth, imageWidth, false);
	}

	@SuppressLint("HardwareIds")
	private void showDeviceInfo(boolean readPhoneStatePermitted) {
		String uuid;
		String imei = null;

		// Both the caller's flag and a fresh permission check must pass, so a denial, or running
		// on Android Q and later, leaves imei null and only the UUID is shown.
		if (readPhoneStatePermitted && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			imei = telMgr.getDeviceId();
		}

		if (imei != null) {
			TextView tv = findViewById( R.id.textViewIMEI );
			tv.setText(getText(R.string.string_imei_msg)+ ": " + imei);
		}

		// The same UUID that registration sends is shown, because both read it through
		// getOrCreateUuid.
		uuid = getOrCreateUuid();
		TextView tv = findViewById( R.id.textViewUUID );
		tv.setText(getText(R.string.string_uuid_msg)+ ": " + uuid);

		ImageView image = findViewById( R.id.imageView );
		try {
			image.setImageBitmap(createQrBitmap(uuid, imei, image.getWidth(), Color.WHITE));

		} catch (WriterException e) {
			showError(getString(R.string.err_system), getResources().getInteger(R.integer.errno_system));
			return;
		}
		
		Button button = findViewById( R.id.button );
		button.setText(getString(R.string.string_page_back));
		
		TextView textVersion = findViewById( R.id.textViewVersion );
		textVersion.setText(getText(R.string.version));
		
		TextView textPrivacy = findViewById( R.id.PrivacyPolicy );
		// Clears the privacy link while device info is shown; resetViews rebuilds it.
		textPrivacy.setText("");
		
		// Pressing the button now returns to the initial view instead of loading info again.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetScreen();
			}
		});
	}

	private void setupPrivacyLink() {
		TextView textPrivacy = findViewById( R.id.PrivacyPolicy );
		textPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		Spannable spans = (Spannable)Html.fromHtml(
				"<a href=\"" + getText(R.string.privacy_url) + "\">" + getText(R.string.privacy) + "</a>");
		// Each URL span gets an extra span whose updateDrawState turns underlining off, so the
		// link stays clickable but is drawn without an underline.
		for(URLSpan span : spans.getSpans(0, spans.length(), URLSpan.class)) {
	        spans.setSpan(new UnderlineSpan() {
				public void updateDrawState(TextPaint tp) {
					tp.setUnderlineText(false);
				}
			}, spans.getSpanStart(span), spans.getSpanEnd(span), 0);
		}
		textPrivacy.setText(spans);
		textPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void resetViews() {
		TextView textViewIMEI = findViewById( R.id.textViewIMEI);
		TextView textViewUUID = findViewById( R.id.textViewUUID );
		TextView textViewVersion = findViewById( R.id.textViewVersion );
		ImageView imageView = findViewById( R.id.imageView );
		Button button = findViewById( R.id.button );

		textViewIMEI.setText("");
		textViewUUID.setText("");
		textViewVersion.setText("");
		imageView.setImageResource(R.drawable.icewall_hello_img);
		button.setText(getString(R.string.string_device_id));
		// Rebinding the button here restores the load action after resetScreen or onPause.
		setupPrivacyLink();
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDeviceInfo();
			}
		});
	}

	private void resetScreen() {
		resetViews();
	}

	private void loadDeviceInfo() {
		// From Android Q the IMEI is not read at all, so no permission is requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				showDeviceInfo(true);
			} else {
				// Request code 0 is matched in onRequestPermissionsResult, which shows the info
				// whether or not the permission was granted.
				requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 0);
			}
		}
		else
		{
			showDeviceInfo(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Button button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeviceInfo();
            }
        });
		setupPrivacyLink();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen resets it, so the UUID and QR code stay hidden on return until the
		// button is pressed again.
		resetViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as when the request is interrupted, counts as denied.
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			showDeviceInfo(true);
		} else {
			showDeviceInfo(false);
		}
	}
}
