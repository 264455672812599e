/*
 * Robolectric tests of two screens. On the main screen, the button toggles between a details view
 * and the start view. The details view shows a UUID line, an empty IMEI line, a version line and a
 * QR bitmap as wide as the image view. The start view comes back on a second click or on pause,
 * and the same UUID appears again after a fresh launch. On the error screen, the intent's
 * ErrorMessage extra is shown after an "Error: " prefix.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Casts the view to TextView, so the id must name a text view; the text comes back as a plain
     * String so assertEquals compares content.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceIdButtonShowsTheKeptUuidAndQrCodeThenGoesBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Button button = activity.findViewById(R.id.button);
        ImageView image = activity.findViewById(R.id.imageView);
        assertEquals("Device ID", button.getText().toString());
        assertEquals("Privacy policy", text(activity, R.id.PrivacyPolicy));
        BitmapDrawable placeholder = (BitmapDrawable) image.getDrawable();

        button.performClick();
        String uuid = text(activity, R.id.textViewUUID);
        // The pattern takes "UUID: " and then 36 lowercase hex digits or hyphens, as in "UUID:
        // 123e4567-e89b-12d3-a456-426614174000".
        assertTrue(uuid.matches("UUID: [0-9a-f-]{36}"));
        assertEquals("", text(activity, R.id.textViewIMEI));
        assertEquals("Version 1.0", text(activity, R.id.textViewVersion));
        assertEquals("Back", button.getText().toString());
        // A positive width shows that setup() has laid the view out, which the next line needs,
        // since it compares the bitmap against that width.
        assertTrue(image.getWidth() > 0);
        assertEquals(image.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertNotEquals(placeholder.getBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());

        button.performClick();
        assertEquals("", text(activity, R.id.textViewUUID));
        assertEquals("Device ID", button.getText().toString());

        // The third click opens the details again, so the pause is what clears the UUID and
        // restores the start texts.
        button.performClick();
        controller.pause();
        assertEquals("", text(activity, R.id.textViewUUID));
        assertEquals("Privacy policy", text(activity, R.id.PrivacyPolicy));

        // A new activity instance shows the same UUID, so the value is kept outside the activity
        // rather than made again on each launch.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        relaunched.findViewById(R.id.button).performClick();
        assertEquals(uuid, text(relaunched, R.id.textViewUUID));
    }

    @Test
    public void errorScreenShowsTheMessage() {
        // ErrorNo is passed, but only the message is checked on screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("ErrorMessage", "No registered key was found.")
                .putExtra("ErrorNo", 2);
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("Error: No registered key was found.",
                ((TextView) activity.findViewById(R.id.textViewError)).getText().toString());
    }
}
