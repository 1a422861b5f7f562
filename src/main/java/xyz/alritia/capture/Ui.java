/*
 * Holds the app's colour constants and static helpers that build views in code: dp conversion,
 * rounded drawables, styled text and buttons, and LinearLayout rows, columns and params. Sizes are
 * passed in dp and converted, so layouts scale with screen density.
 */
package xyz.alritia.capture;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small factory for the app's colours, views and layout params.
 */
final class Ui {

    static final int BG = 0xFF121514;
    static final int PANEL = 0xFF1B1F1D;
    static final int LINE = 0xFF2B302D;
    static final int TEXT = 0xFFEEF2EE;
    static final int MUTED = 0xFF9AA39D;
    static final int LIME = 0xFFC6F35B;
    static final int INK = 0xFF14200A;     // text on a lime button
    static final int RED = 0xFFFF5A52;

    private Ui() { }

    static int dp(Context c, float v) {
        // Rounds to whole pixels; 20dp at a density of 2.75 gives 55 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable box(Context c, int fill, int stroke, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        // A stroke colour of 0 means no outline, which callers pass for filled shapes.
        if (stroke != 0) d.setStroke(dp(c, 1), stroke);
        return d;
    }

    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The single-argument setTextSize takes scaled pixels, so sp is used as is.
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    /** A primary button, or a secondary one. */
    static TextView button(Context c, String s, boolean primary) {
        // A primary button is lime with ink text and no outline; a secondary one is a panel colour
        // with an outline.
        TextView b = text(c, s, 16, primary ? INK : TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        b.setBackground(box(c, primary ? LIME : PANEL, primary ? 0 : LINE, 8));
        b.setClickable(true);
        return b;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Width and height are pixels, MATCH_PARENT or WRAP_CONTENT; margin sets only the top margin,
     * in pixels.
     */
    static LinearLayout.LayoutParams lp(int w, int h, float weight, int margin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.topMargin = margin;
        return p;
    }
}
