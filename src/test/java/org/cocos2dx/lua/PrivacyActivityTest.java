/*
 * Tests the privacy agreement gate that runs before the game. On a first launch a
 * `SweetAlertDialog` shows the agreement text with links. Agreeing starts `AppActivity`, finishes
 * the gate and writes the agreed version to privacy.txt in the files directory. Refusing opens a
 * second dialog that can return to the first one or finish without starting the game. A stored
 * version equal to "86" skips the dialog, while a different one asks again; if the text download
 * stalls, the bundled text is shown.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.syritec.werewolfbattle.anysdk.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.Harness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private ActivityController<PrivacyActivity> launch() {
        // Launched with the MAIN/LAUNCHER intent, the same way the system starts the app's entry
        // activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup();
    }

    private SweetAlertDialog waitForDialog() {
        // The dialog appears asynchronously, so the test polls for it instead of reading it right
        // after setup.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(SweetAlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Click handlers may post further work, such as showing the next dialog or starting the
        // game, which is drained here.
        Harness.idle();
    }

    /**
     * File in which the gate keeps the agreement version that was accepted; it is absent until the
     * player agrees.
     */
    private File record() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "privacy.txt");
    }

    @Test
    public void firstLaunchShowsAgreementAndAgreeOpensGame() throws Exception {
        PrivacyActivity activity = launch().get();
        SweetAlertDialog dialog = waitForDialog();

        TextView content = dialog.findViewById(R.id.dialog_content_tv);
        Spanned text = (Spanned) content.getText();
        assertTrue(text.toString().startsWith("欢迎来到本游戏"));
        // Exactly two link spans are expected; the first must cover the agreement title exactly
        // and point to its page.
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        int start = text.toString().indexOf("《用户协议》");
        assertEquals(start, text.getSpanStart(links[0]));
        assertEquals(start + "《用户协议》".length(), text.getSpanEnd(links[0]));
        assertEquals("https://privacy.example/game/agreement.html", links[0].getURL());
        // The title must also have a colour span of 0xFF3A7BD5 starting at the same offset; other
        // colour spans that overlap it do not count.
        boolean blue = false;
        for (ForegroundColorSpan s : text.getSpans(start, start + 1, ForegroundColorSpan.class)) {
            blue |= s.getForegroundColor() == 0xFF3A7BD5 && text.getSpanStart(s) == start;
        }
        assertTrue(blue);

        click(dialog, SweetAlertDialog.BUTTON_CONFIRM);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The stored version is the text "86", which the third test uses to skip the dialog.
        assertEquals("86", new String(Files.readAllBytes(record().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusingTwiceFinishesWithoutGameAndLookAgainReturns() {
        PrivacyActivity activity = launch().get();
        SweetAlertDialog first = waitForDialog();

        click(first, SweetAlertDialog.BUTTON_CANCEL);
        // Cancelling the first dialog must open a new, second dialog while the first stays alive
        // underneath.
        SweetAlertDialog second = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        click(second, SweetAlertDialog.BUTTON_CONFIRM); // 再看看
        assertFalse(second.isShowing());
        // The first dialog, still showing, is reused, so cancelling it again opens the second
        // dialog once more.
        assertTrue(first.isShowing());

        click(first, SweetAlertDialog.BUTTON_CANCEL);
        click(second, SweetAlertDialog.BUTTON_CANCEL); // 仍拒绝
        // A second refusal closes the gate with no game and no record, so the next launch asks
        // again.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(record().exists());
    }

    @Test
    public void sameVersionSkipsDialogAndOtherVersionAsksAgain() throws Exception {
        // A matching stored version skips the dialog and opens the game directly.
        Files.write(record().toPath(), "86".getBytes(StandardCharsets.UTF_8));
        PrivacyActivity activity = launch().get();
        waitFor(() -> activity.isFinishing());
        assertEquals(AppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        Files.write(record().toPath(), "85".getBytes(StandardCharsets.UTF_8));
        // Port 0 picks a free loopback port, and the socket never accepts, so the text download
        // hangs.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class);
            // the server takes the connection but never answers: the bundled text is shown
            Harness.set(controller.get(), "privacyDownloadUrl", "http://127.0.0.1:" + stalled.getLocalPort() + "/");
            PrivacyActivity again = controller.setup().get();
            Dialog dialog = waitForDialog();
            TextView content = dialog.findViewById(R.id.dialog_content_tv);
            assertTrue(content.getText().toString().startsWith("欢迎来到本游戏"));
            assertTrue(dialog.isShowing());
            // With no answer given, the gate must stay open.
            assertFalse(again.isFinishing());
        }
    }
}
