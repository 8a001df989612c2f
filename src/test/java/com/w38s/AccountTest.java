/*
 * Drives the account screens end to end with Robolectric against the server that `ServerTest`
 * talks to. Requests go through `post`, sessions start through `signIn`, and `waitFor` and
 * `follow` wait on conditions and on started screens. Codes that the server sends by email or
 * phone are printed to standard output, so the class tees System.out into a buffer for the whole
 * run. `code()` pulls the most recent code for an address from that buffer. Small helpers type
 * into fields, idle the main looper and read dialogs and toasts, so each test reads as a user's
 * path through login, registration, passwords, PINs, profile and identity checks.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import app.dialog.PinDialogHelper;
import app.navigation.WebBridge;
import app.ui.SettingsFragment;

import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {
    /**
     * Captured when the class loads, so `restoreConsole` can put the real stream back after the
     * last test.
     */
    static final PrintStream out = System.out;
    /**
     * Never cleared, so it keeps every test's output, and lookups search it from the end.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** The stand-in prints the codes that it sends; the tests read them there. */
    @BeforeClass
    public static void readConsole() {
        // Every byte goes both to the real console and to the buffer. `write` is synchronized
        // because output may arrive from other threads, and the stream flushes automatically.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
    }

    @AfterClass
    public static void restoreConsole() {
        System.setOut(out);
    }

    /** The code at the end of the last message to the given address. */
    static String code(String to) {
        String all = console.toString();
        // `lastIndexOf` picks the newest message, so a code sent again replaces an earlier one.
        int at = all.lastIndexOf("message to " + to + ": ");
        return at < 0 ? null : all.substring(at, all.indexOf('\n', at)).replaceAll(".*\\D", "");
    }

    static String token(String user, String password) {
        // `optString` gives an empty string when the login answer carries no token.
        return post("login", "username=" + user + "&password=" + password).optJSONObject("results").optString("token");
    }

    static String phone(String user) {
        // The remainder keeps the hash's sign, and `Math.abs` makes it 0 to 9999999 with no zero
        // padding. For example, "abc".hashCode() is 96354, so `phone("abc")` is "081196354".
        return "0811" + Math.abs(user.hashCode() % 10000000);
    }

    /** Registers and signs in an account whose password is the username and 1234; returns its token. */
    static String newAccount(String user, String more) {
        // `more` is appended as is, so it must start with "&", as in "&pin=1111". A failed
        // registration fails the test here, so each test needs a username that isn't registered
        // yet.
        assertTrue(post("register", "username=" + user + "&email=" + user + "@example.com&phone=" + phone(user) + "&password=" + user + "1234" + more).optBoolean("success"));
        return signIn(user, token(user, user + "1234")).getToken();
    }

    /** Whether the server takes the PIN for switching the transaction PIN on. */
    static boolean pinTaken(String user, String pin, String token) {
        // This asks to set pref_use_pin_trx to 1 with the PIN, so a true answer also leaves the
        // transaction PIN switched on.
        return post("get", "requests[settings][action]=set&requests[settings][key]=pref_use_pin_trx&requests[settings][value]=1&requests[settings][pin]="
                + pin + "&auth_username=" + user + "&auth_token=" + token).optJSONObject("settings").optBoolean("success");
    }

    static void later() {
        // Runs everything posted on the main looper within three seconds of fake time. That
        // reaches the delayed work that `idle()` stops short of.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was shown and when the latest dialog has no message
        // view.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static String toast() {
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static boolean hasError(View field) {
        // A field sits in a frame inside its TextInputLayout, so the error is read two parents up.
        return ((TextInputLayout) field.getParent().getParent()).getError() != null;
    }

    /**
     * Sets the text directly with no key events, so text watchers still fire, including ones that
     * act on the last digit.
     */
    static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /** Runs what the screen does a moment after the last digit, but not what it undoes later. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types into the PIN sheet on top. */
    static void enter(String pin) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText(pin);
        idle();
    }

    /**
     * The latest dialog must be an AlertDialog; any other kind fails the cast.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static LoginActivity login(String user, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        login.findViewById(R.id.button).performClick();
        return login;
    }

    /** Starts a screen with the extra that its caller gives, if any. */
    static <T extends Activity> T open(Class<T> screen, String... extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Only `extra[0]` and `extra[1]` are used, as one key and value. `setup()` takes the
        // screen through create, start and resume before returning it.
        return Robolectric.buildActivity(screen, extra.length == 0 ? intent : intent.putExtra(extra[0], extra[1])).setup().get();
    }

    @Test
    public void loginRefusesShortInputsAndShowsTheServersMessageForAWrongPassword() {
        // A three-letter username and a four-character password are both too short, so both fields
        // show errors. No dialog appears, which shows no request answer came back.
        LoginActivity login = login("abc", "1234");
        assertTrue(hasError(login.findViewById(R.id.username)));
        assertTrue(hasError(login.findViewById(R.id.password)));
        assertNull(ShadowDialog.getLatestDialog());
        type(login, R.id.username, "siti");
        type(login, R.id.password, "salah123");
        login.findViewById(R.id.button).performClick();
        waitFor(() -> "Password salah".equals(dialogMessage()));
        // A refused login opens no next screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void googleSignInLogsInTheAccountOfItsEmail() {
        // without the system's Credential Manager, the library asks the manifest's provider: the stand-in
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(2131296638).performClick();
        // The Google button's account ends up signed in as "budi".
        follow(StartupActivity.class);
        assertEquals("budi", login.prefs.getUsername());
    }

    @Test
    public void loginAskingACodeOpensTheOtpSheetAndTheRightCodeFinishesIt() {
        // Switches email codes on for the new account before it logs in.
        post("update-security", "otp=email&auth_username=otpuser&auth_token=" + newAccount("otpuser", ""));
        LoginActivity login = login("otpuser", "otpuser1234");
        waitFor(() -> login.otpView != null);
        // Types a code sure to be wrong: "11111" if the real one is "00000", and "00000"
        // otherwise.
        login.otpView.setText("00000".equals(code("otpuser@example.com")) ? "11111" : "00000");
        idle();
        waitFor(() -> login.otpErrorChip.getVisibility() == View.VISIBLE);
        // Lets the screen's delayed work after the error run before the right code is typed.
        later();
        login.otpView.setText(code("otpuser@example.com"));
        idle();
        follow(StartupActivity.class);
    }

    @Test
    public void registrationChecksItsFormAndWithAVerifiedPhoneMakesAnAccountThatLogsIn() {
        RegisterActivity register = open(RegisterActivity.class);
        waitFor(() -> "".equals(register.termsToken));
        register.usernameInput.setText("bud");
        register.passwordInput.setText("12345");
        // "bud" and "12345" are refused as too short, before anything is sent.
        register.registerButton.performClick();
        assertTrue(hasError(register.usernameInput));
        assertTrue(hasError(register.passwordInput));
        register.phoneInput.setText("081355550000");
        // the code comes back by WhatsApp, and the app's token receiver hands it to the pre-register check
        post("pre-register", "phone=081355550000");
        // Hands the WhatsApp code straight to the check that the token receiver would call.
        register.verifyPreRegister("whatsapp", "081355550000", "", code("081355550000"));
        waitFor(() -> !register.phoneInput.isEnabled());
        register.usernameInput.setText("rina");
        register.emailInput.setText("rina@example.com");
        register.passwordInput.setText("rina5678");
        register.registerButton.performClick();
        // With the terms box unchecked, the click does nothing and the button stays enabled.
        assertTrue(register.registerButton.isEnabled());
        register.termsCheckBox.setChecked(true);
        register.registerButton.performClick();
        follow(LoginActivity.class);
        later();
        follow(StartupActivity.class);
        // The new account ends up signed in on the device.
        assertEquals("rina", register.prefs.getUsername());
    }

    @Test
    public void forgottenPasswordSendsAOneTimeLogin() {
        ForgotPassActivity forgot = open(ForgotPassActivity.class);
        type(forgot, R.id.slb_email_input, "siti@example.com");
        forgot.findViewById(R.id.slb_btn_ok).performClick();
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.username, "siti");
        // The code emailed to the address serves as the password for one login.
        type(login, R.id.password, code("siti@example.com"));
        login.findViewById(R.id.button).performClick();
        follow(StartupActivity.class);
    }

    @Test
    public void passwordChangeChecksTheFieldsAndTheCurrentPasswordAndKeepsTheSession() {
        newAccount("pwuser", "");
        PasswordActivity screen = open(PasswordActivity.class);
        type(screen, R.id.settingsCurrentPasswordField, "salah5678");
        type(screen, R.id.settingsPasswordField, "baru5678");
        type(screen, R.id.settingsPasswordConfirmationField, "baru5679");
        screen.findViewById(R.id.saveBtn).performClick();
        // The mismatched confirmation is caught on the screen, and no dialog shows that a request
        // was sent.
        assertTrue(hasError(screen.findViewById(R.id.settingsPasswordConfirmationField)));
        assertNull(ShadowDialog.getLatestDialog());
        type(screen, R.id.settingsPasswordConfirmationField, "baru5678");
        screen.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> "Password lama salah".equals(dialogMessage()));
        type(screen, R.id.settingsCurrentPasswordField, "pwuser1234");
        screen.findViewById(R.id.saveBtn).performClick();
        waitFor(screen::isFinishing);
        // The stored token still works after the change, so the session survived it.
        assertTrue(post("get", "requests[0]=balance&auth_username=pwuser&auth_token=" + screen.prefs.getToken()).optBoolean("success"));
    }

    @Test
    public void transactionPinChangesFromSettings() {
        newAccount("pinuser", "&pin=1111");
        // The "action" extra "pin-trx" makes settings open the transaction-PIN screen.
        open(SettingsActivity.class, "action", "pin-trx");
        PinTrxActivity screen = follow(PinTrxActivity.class);
        type(screen, R.id.pinView, "2222");
        screen.findViewById(R.id.submit).performClick();
        waitFor(screen::isFinishing);
        // The server now takes 2222 as the transaction PIN.
        assertTrue(pinTaken("pinuser", "2222", screen.prefs.getToken()));
    }

    @Test
    public void appPinPutsThePinScreenOverHome() {
        signIn("budi", token("budi", "budi1234"));
        SettingsActivity settings = open(SettingsActivity.class, "action", "pin-app");
        PinAppActivity pinApp = follow(PinAppActivity.class);
        type(pinApp, R.id.editPinView, "2468");
        pinApp.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> settings.getSupportFragmentManager().findFragmentById(R.id.settings_container) != null);
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)).findPreference("pref_use_pin_app").performClick();
        // Switching the app PIN on first asks for a PIN in a sheet.
        enter("1234");
        waitFor(settings.prefs::isPinAppEnabled);

        // A fresh start with the app PIN on.
        Robolectric.buildActivity(StartupActivity.class).setup();
        PinActivity pin = follow(PinActivity.class);
        // The PIN screen comes first and home is started after it, so the PIN screen sits over
        // home.
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        type(pin, R.id.otp_view, "1357");
        // A wrong PIN shows the error at once and, even after the delay, leaves the screen open.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.pin_error).getVisibility());
        later();
        assertFalse(pin.isFinishing());
        type(pin, R.id.otp_view, "2468");
        later();
        assertTrue(pin.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        signIn("siti", token("siti", "siti1234"));
        AccountActivity account = open(AccountActivity.class);
        waitFor(() -> account.account != null);
        Menu menu = ((Toolbar) account.findViewById(R.id.topAppBar)).getMenu();
        ((MenuBuilder) menu).performItemAction(menu.getItem(2), 0);
        confirm();
        follow(LoginActivity.class);
        // Logout leaves an empty token behind.
        assertEquals("", account.prefs.getToken());
    }

    @Test
    public void editedProfileIsWhatTheAccountScreenShowsFromTheServer() {
        // The address is form-encoded, with "+" for spaces and "%2C" for commas, so the server
        // stores it as the plain text checked at the end.
        newAccount("anita", "&address=Jl.+Mawar+2%2C+Coblong%2C+Jawa+Barat+40111+-+Indonesia");
        EditProfileActivity edit = open(EditProfileActivity.class);
        waitFor(() -> edit.nameField != null);
        edit.nameField.setText("Ani Lestari");
        edit.findViewById(R.id.save_btn).performClick();
        AccountActivity account = follow(AccountActivity.class);
        waitFor(() -> account.account != null);
        assertEquals("Ani Lestari", account.nameView.getText().toString());
        // A new account's balance reads "Rp 0".
        assertEquals("Rp 0", ((TextView) account.findViewById(R.id.balance)).getText().toString());
        assertEquals("Jl. Mawar 2, Coblong, Jawa Barat 40111 - Indonesia", account.account.getAddress());
    }

    @Test
    public void verificationsListTheStatusAndAPhoneCodeVerifies() {
        newAccount("ekoputra", "");
        // The controller is kept so the list can later be paused and resumed.
        ActivityController<VerificationsActivity> controller = Robolectric.buildActivity(VerificationsActivity.class).setup();
        VerificationsActivity list = controller.get();
        waitFor(() -> list.verificationData != null);
        assertEquals(phone("ekoputra"), ((TextView) list.findViewById(R.id.phoneVal)).getText().toString());
        assertFalse(verified(list.findViewById(R.id.phoneImgVerified)));
        list.findViewById(R.id.cvPhone).performClick();
        PhoneVerificationActivity verify = follow(PhoneVerificationActivity.class);
        // The toast signals that the phone code was sent.
        waitFor(() -> toast() != null);
        // Typing the whole code is enough; the screen finishes with no button press.
        type(verify, R.id.otp_view, code(phone("ekoputra")));
        waitFor(verify::isFinishing);
        // Clearing the data lets the wait see the reload that the resume triggers.
        list.verificationData = null;
        controller.pause().resume();
        waitFor(() -> list.verificationData != null);
        assertTrue(verified(list.findViewById(R.id.phoneImgVerified)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idCardAndSelfiePhotosAreTakenCroppedAndUploadedFromTheVerificationsPage() throws Exception {
        // Robolectric has no EGL to tell the cropper the largest texture size: a common device's is set.
        Field texture = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        texture.setAccessible(true);
        // Sets the cropper's static maximum texture size by reflection, before any cropping.
        texture.set(null, 2048);
        assertTrue(post("register", "username=fotoktp&email=fotoktp@example.com&phone=" + phone("fotoktp") + "&password=fotoktp1234").optBoolean("success"));
        login("fotoktp", "fotoktp1234");
        follow(StartupActivity.class);
        // Granted in advance, so the camera path opens no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VerificationsActivity list = open(VerificationsActivity.class);
        waitFor(() -> list.verificationData != null);
        list.findViewById(R.id.cvKtp).performClick();
        WebViewActivity page = follow(WebViewActivity.class);
        // The page's JavaScript bridge, registered on its WebView under "w38s".
        WebBridge bridge = (WebBridge) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("w38s");
        photo(page, bridge::takePhotoSelfie);
        // A selfie alone doesn't verify the ID card.
        assertFalse(idVerified("fotoktp", list.prefs.getToken()));
        photo(page, bridge::takePhotoKTP);
        assertTrue(idVerified("fotoktp", list.prefs.getToken()));
    }

    static boolean idVerified(String user, String token) {
        return post("my_verification", "auth_username=" + user + "&auth_token=" + token)
                .optJSONObject("results").optJSONObject("verifications").optJSONObject("ktp").optBoolean("verified");
    }

    /** The page's photo button: the camera answers in the crop screen, whose crop, taken from its action bar, is previewed and uploaded. */
    static void photo(WebViewActivity page, Runnable button) {
        // Clears old toasts, so the final wait sees only this upload's toast.
        ShadowToast.reset();
        button.run();
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent camera = shadowOf(cropper).getNextStartedActivityForResult().intent;
        // Stands in for the camera's shot: a 320×200 blue JPEG written to the output URI that the
        // camera intent carries.
        Bitmap shot = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (OutputStream out = cropper.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(cropper).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> ((CropImageView) cropper.findViewById(com.canhub.cropper.R.id.cropImageView)).getWholeImageRect() != null);
        // The crop action as the action bar shows it.
        cropper.getWindow().getDecorView().findViewById(com.canhub.cropper.R.id.crop_image_menu_crop).performClick();
        waitFor(cropper::isFinishing);
        // Passes the cropper's result code and intent back to the page, as the system would.
        shadowOf(page).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Confirms the page's preview before it uploads.
        confirm();
        waitFor(() -> "Foto diterima".equals(toast()));
    }

    /** BaseActivity reads the time from Robolectric's clock, which the looper's idling moves. */
    @Test
    @Config(instrumentedPackages = "com.w38s.BaseActivity")
    public void theAppPinLocksTheAppAgainAfterFiveMinutesInTheBackground() {
        // Signs in and sets the app PIN to 2468.
        signIn("siti", token("siti", "siti1234")).setPinApp("2468");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        later();
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Clears earlier starts, so the next check sees only what the resume starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After one minute in the background, resuming opens no PIN screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        home.pause().stop();
        // Six minutes is past the five-minute limit, so this resume brings the PIN screen back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        home.restart().resume();
        PinActivity pin = follow(PinActivity.class);
        type(pin, R.id.otp_view, "1357");
        later();
        assertFalse(pin.isFinishing());
        type(pin, R.id.otp_view, "2468");
        later();
        assertTrue(pin.isFinishing());
    }

    static boolean verified(ImageView mark) {
        // Counts a mark as verified only if its drawable was made from ic_check_default.
        return mark.getDrawable() != null && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_default;
    }

    @Test
    public void pinChangeRefusesAWrongPinAndAMismatchAndTakesARecoveryCode() {
        String token = newAccount("pinlupa", "&pin=1111");
        SettingsActivity settings = open(SettingsActivity.class, "action", "edit-pin");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.otp_view) != null);
        // The sheet takes the old PIN, the new PIN and its repeat. The old one here is wrong, so
        // nothing is saved.
        enter("9999");
        enter("5555");
        enter("5555");
        waitFor(() -> "PIN lama salah".equals(toast()));
        new PinDialogHelper(settings).show2();
        enter("1111");
        enter("5555");
        // A repeat that differs shows the error chip right away.
        enter("5556");
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.error_chip).getVisibility());
        enter("5555");
        waitFor(() -> toast().equals("Pengaturan disimpan"));
        new PinDialogHelper(settings).show2();
        // Goes down the forgotten-PIN path: the code emailed to the account replaces the old PIN,
        // and the new PIN is entered twice.
        ShadowDialog.getLatestDialog().findViewById(R.id.forgot).performClick();
        confirm();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.otp_view) != null);
        enter(code("pinlupa@example.com"));
        enter("7777");
        enter("7777");
        // The server now takes 7777, so the recovery changed the PIN.
        waitFor(() -> pinTaken("pinlupa", "7777", token));
    }
}
