package com.veltedor.MyAppAPI.Utilities;

/**
 * The runtime-permission hand-off between the API layer and the activity that can ask the user.
 */
public class PermissionsHelper {

    /**
     * Request codes of the API layer; they differ from ShareableContent's codes 0 to 4.
     */
    public static final int REQUEST_CALENDAR_PERMISSION_CODE = 10;
    public static final int REQUEST_LOCATION_PERMISSION_CODE = 11;

    /**
     * Is told when the permissions it asked for are held; data is what it passed with the request.
     */
    public interface PermissionRequestor {
        void permissionGranted(int requestCode, Object data);
    }

    /**
     * Implemented by the activity: asks the user for any permission not yet held and calls the
     * requestor back with the same code and data once all are granted (at once if they already
     * are). A denial calls nothing back.
     */
    public interface PermissionRequestHandler {
        void requestPermissions(String[] permissions, int requestCode, PermissionRequestor requestor, Object data);
    }
}
