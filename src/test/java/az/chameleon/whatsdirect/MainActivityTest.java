/*
 * Drives the main screen through Robolectric. Each test builds the activity, acts on its views or
 * dialogs, then checks toasts, started intents, started or stopped services and the default shared
 * preferences. Three things together decide whether the permission dialog appears and whether the
 * service starts: the stored "service" flag, the overlay permission reported by ShadowSettings,
 * and the main looper's clock. For that reason several tests set the permission before launching
 * and then advance the clock. Number entry, the country picker and the "number" extra cover how
 * the chat link and the number field are filled.
 */
package az.chameleon.whatsdirect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import az.chameleon.whatsdirect.service.PhoneNumberService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the same default preferences the activity writes. Robolectric resets them between
     * tests, so each test starts like a first launch, with no "service" key stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup() runs create, start and resume and makes the window visible, so click listeners and
     * any delayed posts are in place when this returns.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by 2.5 seconds so posts delayed up to that long run. The
     * tests below show the overlay permission dialog only after this.
     */
    private void afterOverlayCheckDelay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    /** The program's start: the manifest's launcher activity shows the main screen. */
    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensMainScreen() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, so the test follows whichever
        // activity is declared instead of assuming MainActivity. The cast is unchecked, hence the
        // suppressed warning.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

        for (int id : new int[]{R.id.input_text, R.id.btn_switch, R.id.ccp, R.id.privacy_policy, R.id.go})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // On a first launch, with no stored flag, the switch starts on.
        assertTrue(((Switch) activity.findViewById(R.id.btn_switch)).isChecked());
        // Contacts access is requested as soon as the screen starts.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** The go button opens the chat link, or says why not. */
    @Test
    public void goOpensChatLinkOrShowsError() {
        MainActivity activity = launch();
        EditText input = activity.findViewById(R.id.input_text);
        View go = activity.findViewById(R.id.go);

        // First an empty field, then a short number the default country rejects. Each case gives
        // its own toast message.
        go.performClick();
        assertEquals(activity.getString(R.string.message_number_empty), ShadowToast.getTextOfLatestToast());
        input.setText("791112");
        go.performClick();
        assertEquals(activity.getString(R.string.message_number_error), ShadowToast.getTextOfLatestToast());

        ((CountryCodePicker) activity.findViewById(R.id.ccp)).setCountryForNameCode("GB");
        // With GB picked, the picker supplies the dialling code, so "7911123456" becomes
        // phone=447911123456 in the link, with no plus sign.
        input.setText("7911123456");
        go.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=447911123456", chat.getDataString());

        // Makes startActivity throw when no activity resolves the intent. The click must then
        // catch the failure and show a toast starting with "Error".
        shadowOf(app).checkActivities(true);
        go.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
    }

    /** The privacy policy dialog. */
    @Test
    public void privacyPolicyShowsDialog() {
        MainActivity activity = launch();
        activity.findViewById(R.id.privacy_policy).performClick();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.privacy_policy), dialog.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.txt_privacy), ((TextView) dialog.getCustomView()).getText().toString());
    }

    /** The switch stores its state and stops or starts the service. */
    @Test
    public void serviceSwitchStopsAndStartsService() {
        // Granted before launch so no permission dialog opens over the switch.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        Switch serviceSwitch = activity.findViewById(R.id.btn_switch);

        // setChecked fires the change listener as a tap would. The getBoolean defaults are the
        // opposite of the expected value, so a missing key fails the assert.
        serviceSwitch.setChecked(false);
        assertFalse(preferences.getBoolean("service", true));
        assertEquals(PhoneNumberService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        serviceSwitch.setChecked(true);
        assertTrue(preferences.getBoolean("service", false));
        assertEquals(PhoneNumberService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Without overlay permission a dialog asks for it; the answer sets the switch and the service. */
    @Test
    public void overlayDialogAgreeAsksSystemAndFollowsTheAnswer() {
        // A screen destroyed before the delay runs must not show the dialog afterwards.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        afterOverlayCheckDelay();
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity activity = launch();
        afterOverlayCheckDelay();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Agreeing opens the system overlay settings for this package and waits for a result.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:az.chameleon.whatsdirect", request.intent.getDataString());

        // Both rounds return a cancelled result code, so the outcome depends only on whether
        // overlays are allowed when the result arrives. If allowed, the switch and flag turn on
        // and the service starts; if denied, both turn off.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(preferences.getBoolean("service", false));
        assertTrue(((Switch) activity.findViewById(R.id.btn_switch)).isChecked());
        assertEquals(PhoneNumberService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(preferences.getBoolean("service", true));
        assertFalse(((Switch) activity.findViewById(R.id.btn_switch)).isChecked());
    }

    @Test
    public void overlayDialogSkipTurnsSwitchOff() {
        MainActivity activity = launch();
        afterOverlayCheckDelay();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();

        // Skipping leaves the switch and the stored flag off and starts no service.
        assertFalse(((Switch) activity.findViewById(R.id.btn_switch)).isChecked());
        assertFalse(preferences.getBoolean("service", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** With overlay permission, the service starts unless the switch is stored off, as on a first launch. */
    @Test
    public void withOverlayPermissionServiceStartsUnlessSwitchStoredOff() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        afterOverlayCheckDelay();
        // With permission already granted, the delayed check starts the service without showing a
        // dialog.
        assertEquals(PhoneNumberService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // This is a second launch in the same test; the service started above was already taken
        // from the queue. The stored off flag now wins, so neither a dialog nor a service appears.
        preferences.edit().putBoolean("service", false).apply();
        launch();
        afterOverlayCheckDelay();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The picked country's dialling code is stored and shown on the next launch. */
    @Test
    public void pickedCountryIsRemembered() {
        ((CountryCodePicker) launch().findViewById(R.id.ccp)).setCountryForNameCode("DE");
        // The dialling code is stored, not the two-letter name code: DE gives "49", and the next
        // launch maps that back to DE.
        assertEquals("49", preferences.getString("last_locale", ""));

        CountryCodePicker next = launch().findViewById(R.id.ccp);
        assertEquals("DE", next.getSelectedCountryNameCode());
    }

    /** The extra "number" fills the number field. */
    @Test
    public void numberExtraPrefillsInput() {
        // An explicit intent carrying the same extra the service sends for a number without a plus
        // sign.
        Intent intent = new Intent(app, MainActivity.class).putExtra("number", "5551234567");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("5551234567", ((EditText) activity.findViewById(R.id.input_text)).getText().toString());
    }
}
