/*
 * Checks the login flow end to end against the stub server. It covers the splash delay, the field
 * checks that stop a request, where a normal account and a VIP account land, the messages for a
 * wrong password and an unreachable server, and how a remembered password is stored encrypted and
 * refilled.
 */
package com.galvonex.its.act;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.galvonex.its.act.config.Config;
import com.galvonex.its.act.monitor.MonitorListActivity;
import com.galvonex.its.act.setting.SetCustomerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void splashOpensLoginAfterTwoSeconds() {
        // Built directly rather than with launch, because only the intent it sends is checked.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Nothing has started after 1900 ms, but the login screen has started by 2000 ms, which
        // pins the delay between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyAccountThenEmptyPasswordWarnAndSendNothing() {
        LoginActivity login = launch(LoginActivity.class, null);
        // With both fields empty the account warning comes first, so the password is checked only
        // once an account is typed.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.account_account_empty_msg), alertMessage());
        alert().dismiss();
        type(login, R.id.etAccount, "demo");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.account_password_empty_msg), alertMessage());
        // The stub recorded no request for either rejected attempt.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void loginOpensMonitorListOfFirstGroup() {
        Activity list = login("demo", "demo1234");
        assertEquals(MonitorListActivity.class, list.getClass());
        GlobalVariable global = global(list);
        // The token may still be empty when the list appears, so the test waits for it.
        waitFor(() -> !global.Token.isEmpty());
        assertFalse(global.Key.isEmpty());
        assertEquals("東區客運", global.Group.get("name").getAsString());
        List<String> rows = rows(list, R.id.tvContent);
        // The demo account's first group has four vehicles in the stub.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).startsWith("ABC-1234(王小明)"));
    }

    @Test
    public void vipLoginChoosesCustomerThenListsItsVehicles() {
        Activity customers = login("vip", "vip1234");
        assertEquals(SetCustomerActivity.class, customers.getClass());
        // A VIP account first lands on the customer chooser, which shows the current customer's
        // name.
        assertTrue(global(customers).isVIP);
        assertEquals("東區客運", text(customers, R.id.tvCurrentCustomer));
        Spinner spinner = customers.findViewById(R.id.spCustomer);
        // Position 1 is the current customer once the spinner's entries have loaded. Choosing
        // position 2 and submitting switches the global Customer and the vehicle list.
        waitFor(() -> spinner.getSelectedItemPosition() == 1);
        spinner.setSelection(2);
        customers.findViewById(R.id.btnSubmit).performClick();
        Activity list = next(customers);
        assertEquals("西區物流", global(list).Customer.get("customer_name").getAsString());
        List<String> rows = rows(list, R.id.tvContent);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("TCL-0101(張家豪)"));
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.etAccount, "demo");
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.api_Get_AuthenticationKey_11), alertMessage());
        // The rejected login leaves no key behind.
        assertTrue(global(login).Key.isEmpty());
    }

    @Test
    public void noServerShowsInternetError() {
        // With the stub stopped the request fails outright, and the screen reports this as an
        // internet error.
        server.stop();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.etAccount, "demo");
        type(login, R.id.etPassword, "demo1234");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.internet_err_msg), alertMessage());
    }

    @Test
    public void rememberedPasswordIsRefilledUntilUnticked() {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.etAccount, "demo");
        type(login, R.id.etPassword, "demo1234");
        ((CheckBox) login.findViewById(R.id.cbRememberPassword)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        next(login);
        // The stored password is non-empty and differs from the plain text, even after trimming.
        String stored = login.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString("password", "");
        assertFalse(stored.isEmpty());
        assertNotEquals("demo1234", stored.trim());

        LoginActivity again = launch(LoginActivity.class, null);
        // A new login screen refills both fields from the stored values and keeps the box ticked.
        assertEquals("demo", text(again, R.id.etAccount));
        assertEquals("demo1234", text(again, R.id.etPassword));
        CheckBox remember = again.findViewById(R.id.cbRememberPassword);
        assertTrue(remember.isChecked());
        again.findViewById(R.id.btnLogin).performClick();
        next(again);
        // Each encryption takes a new IV, so the same password is never stored the same way twice.
        assertNotEquals(stored, login.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString("password", ""));

        LoginActivity third = launch(LoginActivity.class, null);
        assertEquals("demo1234", text(third, R.id.etPassword));
        ((CheckBox) third.findViewById(R.id.cbRememberPassword)).setChecked(false);
        // Logging in with the box unticked clears the saved password, so the next screen starts
        // with an empty field and an unticked box.
        third.findViewById(R.id.btnLogin).performClick();
        next(third);

        LoginActivity fourth = launch(LoginActivity.class, null);
        assertEquals("", text(fourth, R.id.etPassword));
        assertFalse(((CheckBox) fourth.findViewById(R.id.cbRememberPassword)).isChecked());
    }
}
