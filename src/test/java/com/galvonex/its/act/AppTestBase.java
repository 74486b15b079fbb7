package com.galvonex.its.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.fleet.FleetServer;
import stubs.keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub fleet server, as a user would: screens are
 * started from the intents the app sends, and the main looper idles until the server's answer has
 * arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public FleetServer server = new FleetServer();

    private final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Starts the screen that the given one asked for last; the given one goes to the background. */
    protected Activity next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!from.isFinishing()) {
            controllers.get(from).pause().stop();
        }
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves a screen for good, as the back key does. */
    protected void close(Activity activity) {
        activity.finish();
        controllers.get(activity).pause().stop().destroy();
    }

    /** Brings a screen in the background to the front again. */
    protected void resume(Activity activity) {
        controllers.get(activity).restart().start().resume();
    }

    /** Logs in on a new login screen and returns the screen it opens. */
    protected Activity login(String account, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.etAccount, account);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return next(login);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a message box (not a progress dialog) and returns it. */
    protected static AlertDialog alert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    /** Waits until the screen's list has rows, and returns each row's text in the given view. */
    protected static List<String> rows(Activity activity, int textId) {
        ListView list = activity.findViewById(R.id.lvList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    protected static GlobalVariable global(Activity activity) {
        return (GlobalVariable) activity.getApplication();
    }
}
