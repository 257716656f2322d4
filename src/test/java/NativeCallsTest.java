/*
 * Robolectric tests, run with MainActivity started, of the dialog, clipboard and message-sender
 * entry points. Each test reads what reached Unity from the last entry logged under the "Unity"
 * tag, in the form "object/method: message", so the assertions rely on Unity messages being logged
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import com.belriro.clipboardlibrary.ClipboardTools;
import com.zalvolix.q001001.main.MainActivity;
import com.zalvolix.q001001.main.UnityMessageSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The calls that Unity makes into the native helpers, with MainActivity started. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
    private MainActivity activity;

    @Before
    public void startMainActivity() {
        // setup drives the activity through its start-up callbacks, so the native helpers find a
        // running activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String lastUnityMessage() {
        // With nothing logged under the tag, get(-1) throws instead of returning null.
        return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
    }

    @Test
    public void nativeDialogButtonsFollowTheModeAndSendTheirIds() {
        // Arguments as the assertions show: mode, title, content, positive and negative button
        // texts, then the ids sent for the positive and negative buttons. Mode 1 hides the
        // negative button.
        NativeDialog.open(1, "Title", "Content", "OK", "Cancel", 3, 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // title_template is a framework id, looked up by name because it is not public.
        assertEquals(View.VISIBLE, dialog.findViewById(Resources.getSystem().getIdentifier("title_template", "id", "android")).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The close message is checked only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Native Callback/OnNativeDialogClose: 3", lastUnityMessage());

        // With an empty title the title template is hidden, and mode 2 shows the negative button,
        // whose id 6 is the one sent.
        NativeDialog.open(2, "", "Content", "OK", "Cancel", 5, 6);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(Resources.getSystem().getIdentifier("title_template", "id", "android")).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Native Callback/OnNativeDialogClose: 6", lastUnityMessage());
    }

    @Test
    public void clipboardReadsBackWhatWasCopied() throws Exception {
        ClipboardTools tools = new ClipboardTools();
        // Before anything is copied, the getter returns the four-letter string "null" rather than
        // a Java null.
        assertEquals("null", tools.getTextFromClipboard());
        tools.copyTextToClipboard(activity, "invite-code 42");
        assertEquals("invite-code 42", tools.getTextFromClipboard());
    }

    @Test
    public void unityMessageSenderSendsTheJsonItGives() {
        UnityMessageSender sender = new UnityMessageSender("FirebasePlugin", "OnInvite");
        sender.put("id", 5);
        sender.putResponse(0);
        sender.send();
        assertEquals("FirebasePlugin/OnInvite: " + sender.GetMsgString(), lastUnityMessage());
        // putResponse(0) puts a "response" field into the JSON that send delivers.
        assertTrue(sender.GetMsgString().contains("\"response\":0"));
    }
}
