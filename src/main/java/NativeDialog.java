/*
 * Shows a non-cancelable Android alert dialog on behalf of Unity and reports the pressed button
 * back to Unity. open passes its arguments to a Runnable that is posted to the UI thread of
 * UnityPlayer's current activity, and that Runnable builds the dialog. Each button gets its own
 * listener, which holds that button's callback id. When a button is pressed, its listener
 * dismisses the dialog and sends the id to the callback object.
 */
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class NativeDialog {

    /**
     * Returns at once from any calling thread, because the dialog is built later on the activity's
     * UI thread.
     */
    public static void open(int mode, String title, String content, String confirmText, String cancelText, int confirmCallbackId, int cancelCallbackId) {
        UnityPlayer.currentActivity.runOnUiThread(
                new DialogPresenter(mode, title, content, confirmText, cancelText, confirmCallbackId, cancelCallbackId)
        );
    }


    private static class DialogPresenter implements Runnable {

        private int mMode;
        private String mTitle;
        private String mContent;
        private int mCancelCallbackId;
        private String mConfirmText;
        private String mCancelText;
        private int mConfirmCallbackId;

        public DialogPresenter(int mode, String title, String content, String confirmText, String cancelText, int confirmCallbackId, int cancelCallbackId) {
            mMode = mode;
            mTitle = title;
            mContent = content;
            mCancelCallbackId = cancelCallbackId;
            mConfirmText = confirmText;
            mCancelText = cancelText;
            mConfirmCallbackId = confirmCallbackId;
        }

        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
            // 不许取消
            builder.setCancelable(false);
            builder.setMessage(mContent);
            // A null or empty title leaves the dialog with only its message.
            if (!TextUtils.isEmpty(mTitle)) {
                builder.setTitle(mTitle);
            }
            builder.setPositiveButton(mConfirmText, new DialogOnClickListener(mConfirmCallbackId));
            // 模式大于1时加取消按钮
            if (mMode > 1) {
                builder.setNegativeButton(mCancelText, new DialogOnClickListener(mCancelCallbackId));
            }
            builder.show();

        }
    }

    private static class DialogOnClickListener implements DialogInterface.OnClickListener {

        protected int mCallbackId;

        public DialogOnClickListener(int callbackId) {
            mCallbackId = callbackId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The id is sent as text, so for example 7 arrives as "7", and Unity tells the two
            // buttons apart only by the ids that the caller passed.
            UnityPlayer.UnitySendMessage(Constant.NATIVE_CALLBACK_GO, Constant.NATIVE_DIALOG_CLOSE_MSG, String.valueOf(mCallbackId));
        }
    }
}
