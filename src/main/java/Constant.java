/**
 * Names the Unity GameObject and method that receive native dialog-close callbacks.
 */
public class Constant {
    public static final String NATIVE_CALLBACK_GO = "Native Callback";
    public static final String NATIVE_DIALOG_CLOSE_MSG = "OnNativeDialogClose";
}
