/*
 * Runs the main screen, where a typed number and a chosen country code open a WhatsApp send link,
 * and controls the clipboard-watching service through a switch. The switch state is kept in
 * default SharedPreferences under Constant.PREF_SERVICE, which the service also reads. onCreate
 * sets Constant.PREF_KEY to true so the service may show a bubble again. On API 23 and up,
 * starting the service goes through an overlay-permission dialog, and the settings screen's answer
 * comes back to onActivityResult, which stores the new switch state and starts the service only if
 * permission was granted. The service can reopen this screen with a "number" extra that fills the
 * input.
 */
package az.chameleon.whatsdirect;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import az.chameleon.whatsdirect.constant.Constant;
import az.chameleon.whatsdirect.helper.Helper;
import az.chameleon.whatsdirect.service.PhoneNumberService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hbb20.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the overlay settings screen; onActivityResult acts only on results that
     * carry it.
     */
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION = 111;
    private EditText inputText;
    private Button go;
    private Switch service;
    /**
     * Last result of Settings.canDrawOverlays, read again before each use.
     */
    private boolean permission;
    private CountryCodePicker ccp;
    private TextView privacyPolicy;
    private SharedPreferences preferences;
    /**
     * Runs the delayed service start; onDestroy drops its pending callbacks so the dialog is not
     * shown for a finished screen.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initializeComponents();
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Reopens the service's bubble gate, which the service sets to false after it shows a
        // bubble.
        preferences.edit().putBoolean(Constant.PREF_KEY, true).apply();

        // The READ_CONTACTS request below is made at once, while the overlay check and its dialog
        // follow 2500 ms later, unless the screen is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startServiceWithPermissionQuestion();
            }
        }, 2500);

        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 1);

        setOnClickListeners(go, privacyPolicy);

        /*Auto set countryCode.*/


        if (!preferences.getString("last_locale", "").equals(""))
            ccp.setCountryForPhoneCode(Integer.parseInt(preferences.getString("last_locale", "")));
        else
            ccp.setCountryForNameCode(Helper.getCurrentLocale(this));

        ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        /*Auto set stop or start working service.*/
        service.setChecked(preferences.getBoolean(Constant.PREF_SERVICE, true));
        // The stored state is applied before this listener is attached, so restoring it starts or
        // stops nothing. Later toggles are saved, and they either start the service through the
        // permission check or stop it.
        service.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(Constant.PREF_SERVICE, isChecked).apply();
                if (isChecked)
                    startServiceWithPermissionQuestion();
                else
                    stopService(new Intent(MainActivity.this, PhoneNumberService.class));
            }
        });

        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Saves the phone code, not the name code, so onCreate can restore it with
                // setCountryForPhoneCode.
                ccp.setCountryPreference(ccp.getSelectedCountryNameCode());
                preferences.edit().putString("last_locale", ccp.getSelectedCountryCode()).apply();
            }
        });

        // Set when the service opens this screen for a copied number that has no international
        // prefix.
        if (getIntent().getStringExtra("number") != null)
            inputText.setText(getIntent().getStringExtra("number"));
    }

    /**
     * Sends every given view's clicks to onClick, which tells them apart by id.
     */
    private void setOnClickListeners(View... views) {
        for (View v : views)
            v.setOnClickListener(this);
    }

    /**
     * From API 23 the bubble needs overlay permission, and the user is asked for it first. When
     * permission is present, or below API 23, the service starts unless the stored switch state
     * is false.
     */
    private void startServiceWithPermissionQuestion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.canDrawOverlays(MainActivity.this);
            if (!permission) {
                // Because of cancelable(false), the user must choose agree or skip.
                new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.app_name)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Opens the overlay settings page for this package; the outcome is
                                // handled in onActivityResult under this request code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // Unchecking fires the switch listener, which stores false and
                                // stops the service; if the switch is already off, nothing fires.
                                service.setChecked(false);
                            }
                        })
                        .customView(R.layout.permission_dialog, false)
                        .positiveText(R.string.txt_agree)
                        .negativeText(R.string.txt_skip)
                        .cancelable(false)
                        .show();
            } else {
                // The default is true, so a first run with no stored state starts the service.
                if (preferences.getBoolean(Constant.PREF_SERVICE, true))
                    startService(new Intent(MainActivity.this, PhoneNumberService.class));
            }
        } else {
            if (preferences.getBoolean(Constant.PREF_SERVICE, true))
                startService(new Intent(MainActivity.this, PhoneNumberService.class));
        }

    }

    private void initializeComponents() {
        inputText = findViewById(R.id.input_text);
        service = findViewById(R.id.btn_switch);
        ccp = findViewById(R.id.ccp);
        privacyPolicy = findViewById(R.id.privacy_policy);
        go = findViewById(R.id.go);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback, including the 2500 ms service start.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permission = Settings.canDrawOverlays(this);
                // The switch state becomes the permission result, so the read below is true only
                // when permission was granted, and only then does the service start.
                preferences.edit().putBoolean(Constant.PREF_SERVICE, permission).apply();
                if (permission) {
                    if (preferences.getBoolean(Constant.PREF_SERVICE, false))
                        startService(new Intent(MainActivity.this, PhoneNumberService.class));
                }
                // If this changes the switch, its listener also runs: turning on goes through
                // startServiceWithPermissionQuestion again, and turning off stops the service.
                service.setChecked(preferences.getBoolean(Constant.PREF_SERVICE, true));
            } else {
                preferences.edit().putBoolean(Constant.PREF_SERVICE, true).apply();
                if (preferences.getBoolean(Constant.PREF_SERVICE, false))
                    startService(new Intent(MainActivity.this, PhoneNumberService.class));
                service.setChecked(preferences.getBoolean(Constant.PREF_SERVICE, true));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go:
                String number = inputText.getText().toString();
                // Empty input and input under 7 characters get different messages; only input of 7
                // or more characters becomes a link.
                if (number.length() != 0) {
                    if (number.length() >= 7) {
                        // The country code is added in front without a plus: code 994 and input
                        // 501234567 give 994501234567 in the link.
                        number = ccp.getSelectedCountryCode() + number;
                        String url = "https://api.whatsapp.com/send?phone=" + number;

                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            Toast.makeText(this, "Error\n" + e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    } else
                        Toast.makeText(this, R.string.message_number_error, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, R.string.message_number_empty, Toast.LENGTH_SHORT).show();
                break;

            case R.id.privacy_policy:
                new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.privacy_policy)
                        .customView(R.layout.privacy_view, true)
                        .positiveText(android.R.string.ok)
                        .show();
                break;
        }
    }

    /**
     * Parses with no default region, so parsing succeeds only when the number carries its own +
     * prefix. For "+994501234567" it returns 994, and it returns 0 when parsing fails.
     */
    private int getCountryCode(String phone) {
        int countryCode = 0;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(this);
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, "");
            countryCode = numberProto.getCountryCode();
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }


        return countryCode;
    }

}
