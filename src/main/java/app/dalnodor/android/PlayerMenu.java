/*
 * A dialog builder whose overrides give the player look as the dialog is assembled. setTitle
 * installs a custom title view, setSingleChoiceItems wraps the items in an adapter that styles
 * every row, and show() restyles the window after super.show() has created it. Only these
 * overloads are overridden, so other title or item setters keep the stock look. Sizes go through
 * dp(), and televisions get larger text and rows and a wider card but keep the default centred
 * placement and dim.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

/**
 * Dialog builder styled for the player: a custom title, tinted single-choice rows and a rounded
 * card window, anchored bottom-right with a light dim on touch devices.
 */
final class PlayerMenu extends AlertDialog.Builder {
    private final Activity host;
    private final MobileTheme theme;
    private final boolean television;

    PlayerMenu(final Activity host) {
        super(host, android.R.style.Theme_Material_Dialog_Alert);
        this.host = host;
        theme = MobileTheme.of(host);
        television = FrameDevice.isTelevision(host);
    }

    @Override public PlayerMenu setTitle(final CharSequence title) {
        // A white, left-aligned title view in place of the built-in alert title.
        final TextView view = new TextView(host);
        view.setText(title);
        view.setTextColor(Color.WHITE);
        view.setTextSize(television ? 18f : 15f);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(dp(24), dp(18), dp(24), dp(12));
        setCustomTitle(view);
        return this;
    }

    @Override public PlayerMenu setSingleChoiceItems(
            final CharSequence[] items, final int checked,
            final DialogInterface.OnClickListener listener) {
        // The theme accent blended 40% toward white.
        final int primaryChoice = ColorUtils.blendARGB(theme.accent, Color.WHITE, 0.4f);

        super.setSingleChoiceItems(
                new ArrayAdapter<CharSequence>(host, android.R.layout.simple_list_item_single_choice, items) {
                    @Override public View getView(final int position, final View row, final ViewGroup parent) {
                        // Rows come from the platform single-choice layout and may be recycled, so
                        // the styling is applied again on every getView call.
                        final CheckedTextView item = (CheckedTextView) super.getView(position, row, parent);
                        // Tint the check mark and the checked label with the lightened accent.
                        item.setCheckMarkTintList(ColorStateList.valueOf(primaryChoice));
                        // Checked rows use the lightened accent and all others white; the empty
                        // state set matches any state.
                        item.setTextColor(new ColorStateList(
                                new int[][] { { android.R.attr.state_checked }, { } },
                                new int[] { primaryChoice, Color.WHITE }));
                        item.setTextSize(television ? 17f : 15f);
                        item.setMinHeight(dp(television ? 48 : 44));
                        return item;
                    }
                }, checked, listener);
        return this;
    }

    @Override public AlertDialog show() {
        // super.show() must run first: the window, buttons and list view are only ready to restyle
        // once the dialog is shown.
        final AlertDialog dialog = super.show();
        final Window window = dialog.getWindow();
        if (window != null) {
            // Card colour: a dark base blended toward the theme surface.
            final int menuCanvas = ColorUtils.blendARGB(
                    0xFF101314, theme.surface, theme.light ? .07f : .7f);
            final GradientDrawable card = new GradientDrawable();
            card.setColor(menuCanvas);
            card.setCornerRadius(dp(18));
            card.setStroke(dp(1), 0x55FFFFFF);
            // The inset leaves an 8 dp transparent margin around the rounded card.
            window.setBackgroundDrawable(new InsetDrawable(card, dp(8)));
            // Width is 334 dp (450 dp on television) unless the screen is narrower; at density 3
            // on a 1080 px screen, 1002 px.
            window.setLayout(Math.min(host.getResources().getDisplayMetrics().widthPixels,
                    dp(television ? 450 : 334)), WindowManager.LayoutParams.WRAP_CONTENT);
            if (!television) {
                // Anchor the menu at the bottom trailing corner.
                window.setGravity(Gravity.BOTTOM | Gravity.END);
                final WindowManager.LayoutParams layout = window.getAttributes();
                // With bottom-end gravity these push the card 8 dp in from the end edge and 100 dp
                // up from the bottom.
                layout.x = dp(8);
                layout.y = dp(100);
                window.setAttributes(layout);
                window.setDimAmount(.13f);
            }
            // 4.5 is the usual minimum contrast ratio for body text; below it the buttons fall
            // back to white.
            final int actionText = ColorUtils.calculateContrast(theme.accent, menuCanvas) >= 4.5
                    ? theme.accent : Color.WHITE;
            for (final int action : new int[] {
                    DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
                    DialogInterface.BUTTON_NEGATIVE }) {
                // getButton returns null for buttons that were never set, so only existing ones
                // are recoloured.
                if (dialog.getButton(action) != null) {
                    dialog.getButton(action).setTextColor(actionText);
                }
            }
            final ListView list = dialog.getListView();
            if (list != null) {
                list.setDivider(new ColorDrawable(0x233D4842));
                list.setDividerHeight(dp(1));
            }
            if (!television && list != null) {
                // Posted so it runs after layout, when the list and window heights are known.
                list.post(() -> {
                    if (!dialog.isShowing()) return;
                    final int maximumList = (int) (host.getWindow().getDecorView().getHeight() * .51f);
                    // Cap the list at about half of the window height.
                    if (maximumList <= dp(88) || list.getHeight() <= maximumList) return;
                    final android.view.ViewGroup.LayoutParams layout = list.getLayoutParams();
                    layout.height = maximumList;
                    list.setLayoutParams(layout);
                });
            }
        }
        return dialog;
    }

    private int dp(final int dp) {
        // Rounds to whole pixels: 18 dp at density 2.75 is 49.5, which becomes 50.
        return Math.round(dp * host.getResources().getDisplayMetrics().density);
    }
}
