package android.support.v7.widget;

import android.content.Context;
import android.content.Intent;
import android.view.ActionProvider;
import android.view.View;

/**
 * Stand-in for the support library's ShareActionProvider: an android.view.ActionProvider whose
 * menu item opens the system's chooser for the share intent. The chooser keeps no history of its
 * own here, so the history file is only named.
 */
public class ShareActionProvider extends ActionProvider {
    final Context context;
    Intent shareIntent;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public void setShareHistoryFileName(String name) {
    }

    public void setShareIntent(Intent intent) {
        shareIntent = intent;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        if (shareIntent == null) {
            return false;
        }
        context.startActivity(Intent.createChooser(shareIntent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
