/*
 * Shows a non-cancelable bottom sheet with a prepared message, its HTML title and an optional
 * footer, and lets the user send the message through WhatsApp or the SMS app, or copy it. The
 * constructor only stores the activity and the Info. show() inflates the layout, wires the buttons
 * from the Info fields, starts the close countdown and then displays the sheet. The close button
 * stays disabled while a CountDownTimer runs for Info.minutes, so the user can leave the sheet
 * only after that wait.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppManager;
import app.navigation.ToastHelper;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.w38s.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MessageSendDialog extends BottomSheetDialog {
    Activity activity;
    Info info;

    /**
     * Plain holder for what the sheet shows and sends. channel, message and phone have no default
     * and are read in show(), so they must be set before it. title and footer default to empty
     * strings and minutes defaults to 2.
     */
    public static class Info {
        public int type, minutes = 2;
        public String channel, message, phone, title = "", footer = "";
    }

    public MessageSendDialog(Activity activity, Info info) {
        super(activity);

        this.activity = activity;
        this.info = info;

        // With cancel turned off, back presses and outside taps do not close the sheet, so the
        // timed close button is the only way out that this class offers.
        super.setCancelable(false);
    }

    @Override
    public void show() {
        @SuppressLint("InflateParams") View sheet = View.inflate(activity, R.layout.app_sheet_broadsend, null);

        TextView txt = sheet.findViewById(R.id.tv_header);
        txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        txt.setText(R.string.msg_broadcast_confirm);

        TextView title = sheet.findViewById(R.id.dbsr_title);
        // Title and footer are parsed as HTML, using the flag-taking overload from API 24 (N) on
        // and the older overload below it.
        title.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(info.title, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(info.title));

        TextView body = sheet.findViewById(R.id.cmn_message);
        body.setText(info.message);

        // An empty footer hides the hint view instead of leaving a blank line.
        if (!info.footer.isEmpty()){
            TextView hint = sheet.findViewById(R.id.dbsr_hint);
            hint.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(info.footer, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(info.footer));
        }

        else sheet.findViewById(R.id.dbsr_hint).setVisibility(View.GONE);

        // The channel is matched case-insensitively, and any value other than whatsapp uses the
        // SMS intent. On the WhatsApp path only a type of 0 reacts, so for other types the button
        // does nothing.
        if (info.channel.equalsIgnoreCase("whatsapp")) {
            sheet.findViewById(R.id.btn_apps).setOnClickListener(v -> {
                if (info.type == 0) {
                    String encodedMessage;
                    try {
                        encodedMessage = URLEncoder.encode(info.message, "UTF-8");
                        AppManager.getInstance(activity).handleUrl("https://wa.me/" + info.phone.replace("+", "") + "?text=" + encodedMessage);

                    } catch (UnsupportedEncodingException e) {
                        ToastHelper.make(activity, "Tidak dapat mengirim pesan!", 0, ToastHelper.ERROR).show();
                    }
                }
            });

        } else sheet.findViewById(R.id.btn_apps).setOnClickListener(v -> {
            // Builds an SMS compose intent in which the MIME type targets the messaging app and
            // the address and sms_body extras prefill the recipient and the text.
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", info.phone);
            intent.putExtra("sms_body", info.message);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(intent);
        });

        MaterialButton btnClose = sheet.findViewById(R.id.btn_apps_2);

        btnClose.setOnClickListener(v -> MessageSendDialog.this.dismiss());
        btnClose.setEnabled(false);

        // futureInMillis is the end time rounded down to a whole second. The timer length
        // subtracts the current time rounded the same way, so with minutes = 2 the timer runs
        // 120000 ms when both clock reads fall in the same second.
        long futureInMillis = ((System.currentTimeMillis() / 1000L) + (info.minutes * 60L)) * 1000L;

        new CountDownTimer(futureInMillis - (System.currentTimeMillis() / 1000L) * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Renders the remainder as mm:ss with whole hours taken out of the minutes. For
                // example, 90500 ms gives 1 - 0 = 1 minute and 90 - 60 = 30 seconds, shown as
                // 01:30.
                @SuppressLint("DefaultLocale") String timestamp = String.format(Locale.getDefault(), "%02d:%02d",
                        (
                                (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)) - TimeUnit.HOURS.toMinutes(
                                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                                )
                        ),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        )
                );

                btnClose.setText(String.format("%s (%s)", activity.getString(R.string.cmn_close), timestamp));
            }

            @Override
            public void onFinish() {
                // Only when the timer ends does the button lose its countdown suffix and become
                // clickable.
                btnClose.setText(R.string.cmn_close);
                btnClose.setEnabled(true);
            }
        }.start();

        sheet.findViewById(R.id.btn_detail).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard != null){
                // Copies only the message text, using the confirmation string as the clip label.
                // If no clipboard service is returned, the click does nothing.
                clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.msg_broadcast_confirm), info.message));

                Toast.makeText(activity, activity.getString(R.string.msg_alert_copy).replace(
                        "{STR}", activity.getString(R.string.cmn_message)), Toast.LENGTH_SHORT
                ).show();
            }
        });

        // The content is set and shown only after every listener is wired, while the timer is
        // already started and counting before the sheet appears.
        super.setContentView(sheet);

        super.show();
    }
}
