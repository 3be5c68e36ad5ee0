/*
 * Runs the clipboard-watching service against a fake contacts provider and a clipboard shadow that
 * delivers change events on the main looper. setUp starts the service the way the main screen
 * does, so each test begins with a foreground service already listening. Tests copy text, idle the
 * looper, then inspect the bubble windows, the clipboard and started activities. After each bubble
 * a time gate holds back new bubbles, and idling two seconds reopens it.
 */
package az.chameleon.whatsdirect.service;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import az.chameleon.whatsdirect.MainActivity;
import az.chameleon.whatsdirect.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneNumberServiceTest.PostingClipboard.class)
public class PhoneNumberServiceTest {
    /** Calls clipboard listeners later on the main thread, as Android does, not inside setPrimaryClip. */
    @Implements(ClipboardManager.class)
    public static class PostingClipboard extends ShadowClipboardManager {
        /**
         * Maps each registered listener to its posting wrapper, so removal finds the wrapper that
         * was actually registered. computeIfAbsent gives back the same wrapper if one listener is
         * added twice.
         */
        private final Map<ClipboardManager.OnPrimaryClipChangedListener, ClipboardManager.OnPrimaryClipChangedListener> posting = new HashMap<>();

        @Implementation
        @Override
        protected void addPrimaryClipChangedListener(final ClipboardManager.OnPrimaryClipChangedListener listener) {
            // The wrapper posts to the main looper instead of calling at once, so a listener that
            // itself sets the clipboard runs only after setPrimaryClip has returned.
            super.addPrimaryClipChangedListener(posting.computeIfAbsent(listener,
                    l -> () -> new Handler(Looper.getMainLooper()).post(l::onPrimaryClipChanged)));
        }

        @Implementation
        @Override
        protected void removePrimaryClipChangedListener(ClipboardManager.OnPrimaryClipChangedListener listener) {
            // remove yields the registered wrapper, or null for a listener that was never added.
            super.removePrimaryClipChangedListener(posting.remove(listener));
        }
    }

    /** The device's contacts: one contact, matched when the looked-up digits end its number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come from the caller's projection. The row holds two values, so a projection
            // of name then number is expected, as contactLookup shows.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The last path segment holds the looked-up digits. "7911123456" ends the stored
            // number and matches; "+15551234567" does not and yields an empty cursor.
            if ("+447911123456".endsWith(uri.getLastPathSegment()))
                cursor.addRow(new Object[]{"Alice", "+447911123456"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private PhoneNumberService service;

    /** Starts the service as the main screen does on a first launch with overlay permission. */
    @Before
    public void setUp() {
        // Registered under the contacts authority so the service's lookups reach this provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay permission is granted and the clock advanced, so the activity starts the
        // service. The test takes that intent and builds the service from it, so setUp fails if
        // the screen stops starting it. startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(PhoneNumberService.class, started).create().startCommand(0, 1).get();
    }

    private void copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("test", text));
        // Runs the posted listener so the bubble exists before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> bubbles() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Counts only windows whose root view has the bubble's id, view.
        return windowManager.getViews().stream().filter(view -> view.getId() == R.id.view).collect(Collectors.toList());
    }

    private String bubbleText() {
        return ((TextView) bubbles().get(0).findViewById(R.id.text)).getText().toString();
    }

    private void reopenGate() {
        // Two seconds of clock are enough for the next copied number to show a new bubble, as the
        // tests below rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The service runs in the foreground and listens to the clipboard. */
    @Test
    public void runsInForegroundAndListens() {
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        copy("+1 (555) 123-4567");
        assertEquals(1, bubbles().size());
    }

    /** Each accepted shape shows the bubble; the gate lets one through until it reopens. */
    @Test
    public void copiedNumbersShowBubbleWhileGateIsOpen() {
        copy("+1 (555) 123-4567");
        View first = bubbles().get(0);
        // While the gate is closed, a second valid number leaves the first bubble in place.
        copy("0044 7911 123456");
        assertSame(first, bubbles().get(0));

        reopenGate();
        copy("0044 7911 123456");
        View second = bubbles().get(0);
        // Once the gate reopens, each new number replaces the bubble rather than adding another,
        // so exactly one remains.
        assertNotSame(first, second);
        reopenGate();
        copy("555.123.4567");
        assertNotSame(second, bubbles().get(0));
        assertEquals(1, bubbles().size());
    }

    @Test
    public void noBubbleForTextOrWhenSwitchedOffOrWithoutOverlayPermission() {
        // Text holding only a few digits is not taken for a number.
        copy("hello 555");
        assertTrue(bubbles().isEmpty());

        // The stored flag is read on each copy, so turning it off silences the running service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service", false).apply();
        copy("+15551234567");
        assertTrue(bubbles().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service", true).apply();
        // Overlay permission is likewise checked on each copy.
        ShadowSettings.setCanDrawOverlays(false);
        copy("+15551234567");
        assertTrue(bubbles().isEmpty());
    }

    /** With contacts access the bubble names a matching contact. */
    @Test
    public void bubbleNamesMatchingContact() {
        // Permission is granted before copying. The digits of "7911 123 456" end the stored
        // contact number, so the bubble text starts with the contact's name.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        copy("7911 123 456");
        assertEquals("Alice " + app.getString(R.string.txt_go_whatsapp_), bubbleText());

        reopenGate();
        // With no match, the bubble shows the plain go text.
        copy("+1 555 123 4567");
        assertEquals(app.getString(R.string.txt_go_whatsapp), bubbleText());
    }

    /** Tapping opens the chat for an international number, else the main screen with it. */
    @Test
    public void tapOpensChatForInternationalNumber() {
        copy("+1 (555) 123-4567");
        bubbles().get(0).performClick();
        // Idles so the clipboard write made by the tap is delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(bubbles().isEmpty());
        assertEquals("number: +15551234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // Spaces, brackets and dashes are stripped and the plus sign kept. The plus is what sends
        // this number straight to the chat link.
        assertEquals("https://api.whatsapp.com/send?phone=+15551234567", chat.getDataString());
        // Started from a service context, so the intent carries NEW_TASK.
        assertTrue((chat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tapOpensMainScreenForLocalNumber() {
        // Without a plus, "555-123-4567" goes to the main screen as "5551234567" in the "number"
        // extra.
        copy("555-123-4567");
        bubbles().get(0).performClick();

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("5551234567", main.getStringExtra("number"));
    }

    @Test
    public void tapUsesMatchedContactsStoredNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        copy("7911123456");
        bubbles().get(0).performClick();

        // The link uses the contact's stored "+447911123456", not the copied "7911123456".
        assertEquals("https://api.whatsapp.com/send?phone=+447911123456", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Close removes the bubble and leaves "number: …" on the clipboard, which shows no new bubble. */
    @Test
    public void closeRemovesBubble() {
        copy("+15551234567");
        bubbles().get(0).findViewById(R.id.close).performClick();
        // Even after the gate reopens, the "number: …" text the close wrote shows no bubble.
        reopenGate();

        assertTrue(bubbles().isEmpty());
        assertEquals("number: +15551234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The lookup returns the first matching contact's name and stored number, or nothing. */
    @Test
    public void contactLookup() {
        // Called directly, it returns name then stored number for a match and an empty array
        // otherwise.
        assertArrayEquals(new String[]{"Alice", "+447911123456"}, service.getContactInfo("7911123456"));
        assertArrayEquals(new String[]{}, service.getContactInfo("+15551234567"));
    }
}
