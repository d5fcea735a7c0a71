/*
 * Builds MainActivity under Robolectric, gives its RaidBattleView a fresh RaidClient, and feeds a
 * successful DispatchEvent carrying a token to two callback routes. It checks that neither route
 * unlocks wind mode, stores a license or sets a trial expiry.
 */
package game;

import android.content.Context;
import android.util.Base64;

import app.license.RaidClient;

import com.lingxu.yujian.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    // A reply's success alone opens nothing: only a token verifyLicense accepts does.
    @Test
    public void successWithoutAVerifiedTokenGrantsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        RaidBattleView view = activity.view;
        view.licenseClient = new RaidClient(activity, 1);
        // On screen 8 the router's activation replies take effect; on another screen a failed
        // reply leaves activationMessage empty, as CallbackRulesTest checks.
        view.screen = 8;
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String payload = "{\"v\":1,\"product\":\"wind_mode_unlock\",\"device_id\":\"" + view.licenseClient.inFlight + "\",\"permanent\":true}";
        // Token layout: URL-safe, unpadded Base64 of the JSON payload, a dot, then the Base64 of
        // 256 zero bytes in the signature part.
        String forged = Base64.encodeToString(payload.getBytes(), flags) + "." + Base64.encodeToString(new byte[256], flags);

        new CallbackRouter(view, 1).onResult(new DispatchEvent(true, "", forged));
        assertFalse(view.windUnlocked || view.activating);
        new RaidResultHandler(view, 0).onResult(new DispatchEvent(true, "", forged));
        assertFalse(view.windUnlocked);
        assertEquals("激活失败，请联系作者核对", view.activationMessage);
        assertFalse(activity.getSharedPreferences("lingxu_payment", Context.MODE_PRIVATE).contains("wind_license"));
        assertEquals(0L, view.licenseClient.getTrialExpiry());

        // A failed reply with empty text ends in the same failure message.
        new CallbackRouter(view, 0).onResult(new DispatchEvent(false, "", ""));
        assertEquals("激活失败，请联系作者核对", view.activationMessage);
    }
}
