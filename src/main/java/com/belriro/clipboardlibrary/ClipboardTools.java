/*
 * Copies plain text to the Android clipboard and reads it back, keeping the clipboard manager in a
 * static field that every instance shares.
 */
package com.belriro.clipboardlibrary;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardTools {
    public static ClipboardManager clipboard;

    public void copyTextToClipboard(Context context, String text) throws Exception {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(clip);
    }

    public String getTextFromClipboard() {
        // The literal string "null" is returned in three cases: nothing has been copied yet in
        // this process, the clipboard holds no clip, or the clip is not plain text.
        String returnvalue = "null";
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            boolean plain = clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            if (plain) {
                returnvalue = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
        }
        return returnvalue;
    }
}
