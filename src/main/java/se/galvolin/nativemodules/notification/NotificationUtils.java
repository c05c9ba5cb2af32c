package se.galvolin.nativemodules.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Looks up notification resources that Unity names at run time.
 */
public class NotificationUtils {

    // The android.resource URI of the raw resource with that name, or null when the name is null,
    // empty or not a raw resource of the app.
    public static Uri getSound(Context context, String soundResource) {
        if (soundResource == null || soundResource.isEmpty()) {
            return null;
        }
        int soundId = context.getResources().getIdentifier(soundResource, "raw", context.getPackageName());
        if (soundId == 0) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId);
    }
}
