package jp.cyriria.sdk.utilities;

import android.content.Context;

/**
 * Resource ids looked up by name in the context's package, so the SDK needs no generated R of the
 * app. A name that does not exist gives 0.
 */
public final class DynR {

    private DynR() {}

    public static int string(Context context, String name) {
        return identifier(context, name, "string");
    }

    public static int drawable(Context context, String name) {
        return identifier(context, name, "drawable");
    }

    public static int layout(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return identifier(context, name, "id");
    }

    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
