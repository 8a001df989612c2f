package com.w38s;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import app.config.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest extends ServerTest {

    @Test
    public void startsAtLoginAndReachesHomeAfterLogin() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        follow(IntroActivity.class);
        LoginActivity login = follow(LoginActivity.class);
        ((EditText) login.findViewById(2131297255)).setText("budi");
        ((EditText) login.findViewById(2131296920)).setText("budi1234");
        login.findViewById(2131296409).performClick();
        // A successful login goes back through StartupActivity before HomeActivity is started, so
        // both must be followed in this order.
        follow(StartupActivity.class);
        follow(HomeActivity.class);
        assertEquals("budi", AppManager.getInstance(login).getUsername());
    }

    @Test
    public void pushOpensTheTransactionItNamesOverHome() {
        signIn("budi", "token");
        Robolectric.buildActivity(StartupActivity.class, new Intent()
                .putExtra("action", "transaction_details").putExtra("data", "7")).setup();
        // The test accepts either order of the two started screens. It picks the details intent by
        // its id extra, and the other one must be home.
        Intent first = next(), second = next();
        Intent details = first.hasExtra("id") ? first : second;
        assertEquals(HomeActivity.class.getName(), (details == first ? second : first).getComponent().getClassName());
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(7, details.getIntExtra("id", 0));
    }
}
