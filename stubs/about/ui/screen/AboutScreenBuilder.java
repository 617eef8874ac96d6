/*
 * Stand-in for the page builder of the about-page library the app was built with. The registry
 * serves such a library only built on AndroidX, which cannot share a resource table with the
 * support library the app uses; this small replacement keeps just what AboutActivity calls and
 * builds a scrolling view of the image, the description and the items, each item opening its
 * intent when tapped.
 */
package about.ui.screen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AboutScreenBuilder {

    private final Context context;
    private final List<AboutItem> items = new ArrayList<AboutItem>();
    private boolean rtl;
    private int image;
    private String description;

    public AboutScreenBuilder(Context context) {
        this.context = context;
    }

    public AboutScreenBuilder setRtl(boolean rtl) {
        this.rtl = rtl;
        return this;
    }

    public AboutScreenBuilder setImage(int drawableRes) {
        this.image = drawableRes;
        return this;
    }

    public AboutScreenBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public AboutScreenBuilder addItem(AboutItem item) {
        items.add(item);
        return this;
    }

    /** An item that opens the store page of the given package. */
    public AboutScreenBuilder addPlayStore(String packageName) {
        return addItem(new AboutItem().setTitle("Rate us on the Play Store")
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))));
    }

    /** An item that opens the page of the given account. */
    public AboutScreenBuilder addSocialAccount(String accountId) {
        return addItem(new AboutItem().setTitle("Follow us")
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + accountId))));
    }

    public AboutScreenBuilder addWebsite(String url, String title) {
        return addItem(new AboutItem().setTitle(title)
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    public View create() {
        int pad = dp(16);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);

        if (image != 0) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(image);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            list.addView(imageView, params);
        }
        if (description != null) {
            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            descriptionView.setGravity(Gravity.CENTER);
            descriptionView.setPadding(0, pad, 0, pad);
            list.addView(descriptionView);
        }
        for (AboutItem item : items) {
            list.addView(createItemView(item));
        }

        ScrollView page = new ScrollView(context);
        ViewCompat.setLayoutDirection(page, rtl ? ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
        page.addView(list);
        return page;
    }

    private View createItemView(final AboutItem item) {
        TextView itemView = new TextView(context);
        itemView.setText(item.title);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        itemView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        itemView.setMinHeight(dp(48));
        itemView.setCompoundDrawablePadding(dp(16));
        if (item.iconDrawable != 0) {
            Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, item.iconDrawable)).mutate();
            boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            int tint = night && item.iconNightTint != 0 ? item.iconNightTint : item.iconTint;
            if (tint != 0) {
                DrawableCompat.setTint(icon, ContextCompat.getColor(context, tint));
            }
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView, icon, null, null, null);
        }
        if (item.intent != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        context.startActivity(item.intent);
                    } catch (ActivityNotFoundException e) {
                        // Nothing on the phone opens this item.
                    }
                }
            });
        }
        return itemView;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
