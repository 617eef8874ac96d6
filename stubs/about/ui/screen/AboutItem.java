/*
 * Stand-in for the item type of the about-page library the app was built with. The registry
 * serves such a library only built on AndroidX, which cannot share a resource table with the
 * support library the app uses; this small replacement keeps just what AboutActivity calls.
 */
package about.ui.screen;

import android.content.Intent;

public class AboutItem {

    String title;
    int iconDrawable;
    int iconTint;
    int iconNightTint;
    Intent intent;

    public AboutItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public AboutItem setIconDrawable(int iconDrawable) {
        this.iconDrawable = iconDrawable;
        return this;
    }

    public AboutItem setIconTint(int colorRes) {
        this.iconTint = colorRes;
        return this;
    }

    public AboutItem setIconNightTint(int colorRes) {
        this.iconNightTint = colorRes;
        return this;
    }

    public AboutItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }
}
