package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's ShareActionProvider: the framework
 * android.widget.ShareActionProvider.
 */
public class ShareActionProvider extends android.widget.ShareActionProvider {
    public ShareActionProvider(Context context) {
        super(context);
    }
}
