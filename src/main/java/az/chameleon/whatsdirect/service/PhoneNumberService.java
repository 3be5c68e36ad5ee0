/*
 * Watches the clipboard while running and, when the copied text looks like a phone number, shows a
 * small bubble over other apps at the bottom of the screen. onStartCommand creates the clipboard
 * manager, preferences editor and listener that onClick and onDestroy later use, so it must run
 * first. The listener strips spaces, brackets, dashes and dots. It then calls showNotif when the
 * result is digits, or + followed by digits, and the gates allow it: overlay permission from API
 * 23, the switch stored under Constant.PREF_SERVICE, and Constant.PREF_KEY. showNotif looks the
 * number up in contacts, fills the bubble and sets PREF_KEY to false. Tapping the bubble opens a
 * WhatsApp link or the main screen, and either tap removes it.
 */
package az.chameleon.whatsdirect.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import az.chameleon.whatsdirect.MainActivity;
import az.chameleon.whatsdirect.R;
import az.chameleon.whatsdirect.constant.Constant;

public class PhoneNumberService extends Service implements View.OnClickListener {
    private static final String TAG = "PhoneNumberService";
    private WindowManager wm;
    /**
     * Last copied text with separators removed; the bubble's taps use it.
     */
    private String number;
    /**
     * Name and number of the contact found by the last lookup, or null when none matched.
     */
    private String contactName;
    private String contactNumber;
    /**
     * The bubble added to wm; showNotif replaces it each time and onClick removes it.
     */
    private View view;
    private View btnClose;
    private TextView text;
    private Intent browserIntent;
    private ClipboardManager clipboardManager;
    /**
     * Kept so that a later start or onDestroy can unregister the same listener object.
     */
    private ClipboardManager.OnPrimaryClipChangedListener listener;
    private ClipData clip;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Value of the PREF_KEY gate as read at the last check.
     */
    private boolean isSet;
    /**
     * Window type for the bubble, chosen by API level in showNotif.
     */
    private int LAYOUT_FLAG;

    @Override
    public void onCreate() {
        // From API 26 the service runs in the foreground, with a notification the user cannot
        // clear, built on the given channel id.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "23");
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(1, notification);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Each start replaces the previous start's listener, and onDestroy removes it.
        clipboardManager.removePrimaryClipChangedListener(listener);
        clipboardManager.addPrimaryClipChangedListener(listener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onPrimaryClipChanged() {
                try {
                    // Any failure in this block, such as an empty clipboard or a clip item with no
                    // text, is caught below and only printed.
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    ClipData.Item item = clipData.getItemAt(0);
                    number = item.getText().toString();
                    // Removes common separators: "+1 (555) 123-4567" becomes "+15551234567", which
                    // passes the + check below.
                    number = number.replace(" ", "").replace(")", "")
                            .replace("(", "").replace("-", "").replace(".", "");
                    // Two seconds after every clipboard change the gate reopens; until then, a
                    // gate closed by the last bubble blocks new ones. For example, a bubble at 0 s
                    // closes it, a number copied at 1 s shows nothing, and one copied at 3 s shows
                    // a bubble.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editor.putBoolean(Constant.PREF_KEY, true).apply();
                        }
                    }, 2000);

                    if (number != null) {
                        // Plain digits, which also covers numbers starting with 00; an empty
                        // string does not match, because the pattern needs at least one digit.
                        if (number.matches("[0-9]+")) {

                            // From API 23 the bubble also needs overlay permission and the switch
                            // not stored as off. Below that, only the gate is checked.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                boolean permission = Settings.canDrawOverlays(getApplicationContext());
                                if (permission) {
                                    // The default is true, so with no stored switch state bubbles
                                    // are allowed.
                                    if (preferences.getBoolean(Constant.PREF_SERVICE, true)) {
                                        isSet = preferences.getBoolean(Constant.PREF_KEY, true);
                                        if (isSet) {
                                            showNotif();
                                        }
                                    }
                                }
                            } else {
                                isSet = preferences.getBoolean(Constant.PREF_KEY, true);
                                if (isSet) {
                                    showNotif();
                                }
                            }

                        } else if (number.startsWith("+") && number.substring(1).matches("[0-9]+")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                boolean permission = Settings.canDrawOverlays(getApplicationContext());
                                if (permission) {
                                    if (preferences.getBoolean(Constant.PREF_SERVICE, true)) {
                                        isSet = preferences.getBoolean(Constant.PREF_KEY, true);
                                        if (isSet) {
                                            showNotif();
                                        }
                                    }
                                }
                            } else {
                                isSet = preferences.getBoolean(Constant.PREF_KEY, true);
                                if (isSet) {
                                    showNotif();
                                }
                            }

                        } else if (number.startsWith("00") && number.substring(2).matches("[0-9]+")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                boolean permission = Settings.canDrawOverlays(getApplicationContext());
                                if (permission) {
                                    if (preferences.getBoolean(Constant.PREF_SERVICE, true)) {
                                        isSet = preferences.getBoolean(Constant.PREF_KEY, true);
                                        if (isSet) {
                                            showNotif();
                                        }
                                    }
                                }
                            } else {
                                isSet = preferences.getBoolean(Constant.PREF_KEY, true);
                                if (isSet) {
                                    showNotif();
                                }
                            }

                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }


        });

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Unregisters the listener added in onStartCommand so that copies no longer trigger
        // bubbles.
        clipboardManager.removePrimaryClipChangedListener(listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // Both taps remove the bubble, then replace the clipboard with "number: " plus the
                // number. After stripping, that text still has letters and a colon, so the
                // listener shows no bubble for it.
                wm.removeView(view);
                clip = ClipData.newPlainText("last", "number: " + number);
                clipboardManager.setPrimaryClip(clip);
                break;
            case R.id.view:
                wm.removeView(view);
                clip = ClipData.newPlainText("last", "number: " + number);
                clipboardManager.setPrimaryClip(clip);
                try {
                    // A matched contact's stored number is used first. One in international form
                    // (+ or 00) goes straight to the WhatsApp link; otherwise the main screen
                    // opens with the copied number in its input, where a country code is added.
                    if (contactNumber != null) {
                        if (contactNumber.startsWith("+") || contactNumber.startsWith("00")) {
                            String url = "https://api.whatsapp.com/send?phone=" + contactNumber;

                            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // NEW_TASK is needed to start an activity from a service context.
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(browserIntent);
                        } else {
                            Intent appIntent = new Intent(this, MainActivity.class);
                            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appIntent.putExtra("number", number);
                            startActivity(appIntent);
                        }
                    } else {
                        // Without a contact match, the copied number itself is checked the same
                        // way.
                        if (number.startsWith("+") || number.startsWith("00")) {
                            String url = "https://api.whatsapp.com/send?phone=" + number;

                            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(browserIntent);
                        } else {
                            Intent appIntent = new Intent(this, MainActivity.class);
                            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appIntent.putExtra("number", number);
                            startActivity(appIntent);
                        }
                    }

                } catch (Exception e) {
                    // Errors from building or starting the intent are printed and shown as a
                    // toast.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error\n" + e.toString(), Toast.LENGTH_SHORT).show();

                }
                break;

        }
    }

    /**
     * Looks a number up through PhoneLookup and returns {display name, stored number} for the
     * first match. It returns an empty array when nothing matches or the query gives no cursor,
     * and callers need READ_CONTACTS.
     */
    public String[] getContactInfo(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER};
        String[] result = {};
        Cursor cursor = getApplicationContext().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new String[]{cursor.getString(0), cursor.getString(1)};
            }
            cursor.close();
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

    }

    /**
     * Replaces any bubble already on screen with a new one and closes the PREF_KEY gate. Failures
     * anywhere are caught and printed, so a bubble that cannot be added leaves the gate as it was.
     */
    private void showNotif() {
        try {
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                // Only an attached view has a window token, so a bubble already removed by a tap
                // is not removed twice. The inner catch keeps an error here, including on the
                // first call before any view exists, from stopping the new bubble.
                if (view.getWindowToken() != null) {
                    wm.removeView(view);
                    Log.e(TAG, "DELETED");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                view = inflater.inflate(R.layout.bubble_for_o, null);
            }

            btnClose = view.findViewById(R.id.close);

            text = view.findViewById(R.id.text);
            view.setOnClickListener(this);
            btnClose.setOnClickListener(this);

            // Without READ_CONTACTS, the text keeps its layout default and the contact fields keep
            // their values from the previous bubble.
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // The lookup gives {name, number} or an empty array; on a match, the contact's
                // name is put before the prompt text.
                if (getContactInfo(number).length > 0) {
                    contactName = getContactInfo(number)[0];
                    contactNumber = getContactInfo(number)[1];
                    text.setText(contactName + " " + getApplicationContext().getResources().getString(R.string.txt_go_whatsapp_));
                } else {
                    text.setText(getApplicationContext().getResources().getString(R.string.txt_go_whatsapp));
                    contactNumber = null;
                    contactName = null;
                }
            }

            // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26; older versions use
            // TYPE_PHONE.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                LAYOUT_FLAG=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else {
                LAYOUT_FLAG=WindowManager.LayoutParams.TYPE_PHONE;
            }
            // Not focusable and not touch-modal, so key input stays with the app underneath, and
            // touches outside the bubble pass through to it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            // Anchored at the bottom centre, and it appears and leaves with the input-method
            // animation.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.x = -1;
            params.y = 0;

            params.windowAnimations = android.R.style.Animation_InputMethod;
            wm.addView(view, params);

            // Closes the gate, so further copies show nothing until it reopens two seconds after a
            // later clipboard change, or when the main screen is created.
            editor.putBoolean(Constant.PREF_KEY, false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
