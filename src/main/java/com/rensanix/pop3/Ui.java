/*
 * Builds the app's screens in code. page() installs a drawn Backdrop and two scrolling columns,
 * then returns the main column, whose view tag holds the right-hand ledger column. title, heading
 * and text append centred views to the column they are given, while button always adds to the
 * ledger found through side(). Logo, MenuButton and Backdrop paint everything on a Canvas with
 * gradients and paths, sharing smallCaps for per-letter capitals and diamond for rhombus
 * ornaments. Sizes pass through dp(), so callers give density-independent values.
 */
package com.rensanix.pop3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

/**
 * Shared visuals: a stone backdrop drawn in code, the title wordmark and the
 * engraved double-bezel menu buttons.
 */
final class Ui {

    /**
     * Palette shared by the text helpers, the wordmark, the buttons and the frame; STEEL_LIGHT to
     * STEEL_DARK is also the top-to-bottom gradient of every button border.
     */
    static final int WHITE = Color.rgb(0xec, 0xec, 0xf0);
    static final int SOFT = Color.rgb(0xc4, 0xc6, 0xce);
    static final int DIM = Color.rgb(0x7c, 0x80, 0x8a);
    static final int STEEL = Color.rgb(0xb0, 0xb6, 0xc2);
    static final int STEEL_LIGHT = Color.rgb(0xee, 0xf2, 0xf8);
    static final int STEEL_DARK = Color.rgb(0x40, 0x44, 0x4e);
    static final int EMBER = Color.rgb(0xb2, 0x1a, 0x18);       // accent red

    // Serif faces used throughout; small capitals are synthesized by smallCaps().
    static final Typeface SERIF = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    static final Typeface SERIF_BOLD = Typeface.create(Typeface.SERIF, Typeface.BOLD);

    /**
     * Holds only static helpers and nested views, so it is never instantiated.
     */
    private Ui() {}

    /**
     * Begins a screen: the backdrop plus two side-by-side scrolling columns
     * (a wider main column and a ledger on the right). Returns the MAIN
     * column; the ledger behind it is reachable via side(main).
     */
    static LinearLayout page(Activity act) {
        // The backdrop sits on the root so it lies behind both columns and the credit; it gets the
        // density directly because a Drawable has no Context of its own.
        FrameLayout root = new FrameLayout(act);
        root.setBackground(new Backdrop(act.getResources().getDisplayMetrics().density));

        LinearLayout cols = new LinearLayout(act);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout main = column(act);
        LinearLayout ledger = column(act);
        main.setTag(ledger);                       // side() reads this
        // Width 0 with weights 1.1 and 1.0 splits the row about 52% / 48%.
        cols.addView(scroller(act, main),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.1f));
        cols.addView(scroller(act, ledger),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        root.addView(cols, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The credit is added after the columns, so the FrameLayout draws it on top, pinned to the
        // bottom-left corner.
        TextView credit = new TextView(act);
        credit.setText("Made by Example Studio");
        credit.setTextSize(11);
        // Same RGB as STEEL but at alpha 160 of 255, about 63% opaque.
        credit.setTextColor(Color.argb(160, 0xb0, 0xb6, 0xc2));
        credit.setTypeface(SERIF);
        credit.setLetterSpacing(0.12f);
        FrameLayout.LayoutParams cplp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM);
        cplp.bottomMargin = dp(act, 22);
        cplp.leftMargin = dp(act, 30);
        root.addView(credit, cplp);

        // Replaces the activity's whole content, so each call starts a fresh screen; callers must
        // keep the returned column to add anything to it.
        act.setContentView(root);
        return main;
    }

    /**
     * Empties both columns of a page but keeps the layout, backdrop and credit; for a column
     * without a ledger tag, side() returns the column itself, so it is just emptied.
     */
    static void clear(LinearLayout main) {
        side(main).removeAllViews();
        main.removeAllViews();
    }

    /** The ledger column that belongs to a column returned by page(). */
    static LinearLayout side(LinearLayout main) {
        // Falls back to the column itself when the tag is not a LinearLayout, so the helpers also
        // work on a column that page() did not build.
        return main.getTag() instanceof LinearLayout
                ? (LinearLayout) main.getTag() : main;
    }

    private static LinearLayout column(Context ctx) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        // Centre gravity only shows when content is short, because scroller() stretches the column
        // to the viewport height.
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(ctx, 24), dp(ctx, 18), dp(ctx, 24), dp(ctx, 30));
        return col;
    }

    private static ScrollView scroller(Context ctx, View child) {
        ScrollView sv = new ScrollView(ctx);
        // fillViewport makes the child at least as tall as the scroll view, which lets the
        // column's centre gravity place short content mid-screen.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.setDefaultFocusHighlightEnabled(false);
        sv.addView(child);
        return sv;
    }

    /** Engraved wordmark plus a quiet caption beneath it. */
    static void title(LinearLayout main, String caption) {
        Context ctx = main.getContext();
        // The logo gets the full column width and a fixed 96dp height; its onDraw derives every
        // size from those two dimensions.
        Logo logo = new Logo(ctx);
        main.addView(logo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 96)));
        // A null caption adds only the wordmark.
        if (caption != null) {
            // Locale.US upper-casing keeps the result independent of the device language, for
            // example the Turkish dotted I.
            TextView t = text(main, caption.toUpperCase(Locale.US), 11, DIM);
            t.setTypeface(SERIF);
            t.setLetterSpacing(0.45f);
        }
    }

    /** Upper-case section heading. */
    static TextView heading(LinearLayout main, String s) {
        // Passing a null string throws here.
        TextView t = text(main, s.toUpperCase(Locale.US), 20, STEEL);
        t.setTypeface(SERIF_BOLD);
        t.setLetterSpacing(0.10f);
        return t;
    }

    /**
     * Appends a centred serif label with a dark drop shadow; setTextSize reads sp as scaled
     * pixels, and the 600dp cap makes long text wrap on wide screens instead of spanning the
     * column.
     */
    static TextView text(LinearLayout main, String s, int sp, int color) {
        Context ctx = main.getContext();
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(SERIF);
        t.setShadowLayer(dp(ctx, 3), 0, dp(ctx, 1), Color.argb(220, 0, 0, 0));
        t.setPadding(0, dp(ctx, 4), 0, dp(ctx, 4));
        t.setMaxWidth(dp(ctx, 600));
        main.addView(t);
        return t;
    }

    /**
     * Shorthand for a full-size button.
     */
    static MenuButton button(LinearLayout main, String label, View.OnClickListener l) {
        return button(main, label, false, l);
    }

    /** Adds a button to the ledger column; small=true makes it more compact. */
    static MenuButton button(LinearLayout main, String label, boolean small,
                             View.OnClickListener l) {
        Context ctx = main.getContext();
        // Buttons always land in the ledger, even though callers pass the main column.
        LinearLayout col = side(main);
        MenuButton b = new MenuButton(ctx, label, small);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                dp(ctx, small ? 250 : 300), dp(ctx, small ? 40 : 48));
        lp.topMargin = dp(ctx, small ? 8 : 10);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(b, lp);
        return b;
    }

    static int dp(Context ctx, float v) {
        // Rounds to the nearest pixel: 10dp at density 1.75 is 17.5, plus 0.5 gives 18.0,
        // truncated to 18.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Draws the two-line wordmark: a steel-gradient main line fitted to the width, a pair of
     * fading rules with a jewel, and a widely tracked sub line.
     */
    static final class Logo extends View {
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mRule = new Paint(Paint.ANTI_ALIAS_FLAG);

        Logo(Context ctx) {
            super(ctx);
            mText.setTypeface(SERIF_BOLD);
            mText.setShadowLayer(dp(ctx, 5), 0, dp(ctx, 2), Color.argb(230, 0, 0, 0));
            // The view is rasterised through a software layer rather than drawn straight to a
            // hardware canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas c) {
            // Positions are fractions of the height: main baseline at 44%, rules at 58%, sub
            // baseline at 84%; at 192 px high the main size starts at 76.8 px.
            int w = getWidth(), h = getHeight();

            // Main line, fitted to 96% of the width in small caps.
            float mainSize = h * 0.40f;
            mText.setLetterSpacing(0.08f);
            // The shader is cleared before the measuring call; with a null canvas smallCaps only
            // sums advances and draws nothing.
            mText.setShader(null);
            float mw = smallCaps(null, "PRINCE OF PERSIA", 0, 0, mainSize, mText);
            float maxw = w * 0.96f;
            // Shrinks the size by the overflow ratio, for example a 600 px line in a 480 px limit
            // scales by 0.8, then re-measures so the centring uses the actual width.
            if (mw > maxw) {
                mainSize *= maxw / mw;
                mw = smallCaps(null, "PRINCE OF PERSIA", 0, 0, mainSize, mText);
            }
            float baseline = h * 0.44f;
            // The gradient spans from about the cap top (0.75 of the size above the baseline) down
            // to the baseline, so its stops fall across the letters; CLAMP holds the end colours
            // beyond that band.
            mText.setShader(steel(baseline - mainSize * 0.75f, baseline));
            smallCaps(c, "PRINCE OF PERSIA", (w - mw) / 2f, baseline, mainSize, mText);

            // Two fading rules with a small jewel at their centre.
            float by = h * 0.58f, half = mw * 0.42f, gap = mainSize * 0.25f;
            float cx = w / 2f;
            // Transparent at the outer end fading to STEEL at the centre; the right rule mirrors
            // this.
            mRule.setShader(new LinearGradient(cx - half, 0, cx, 0,
                    Color.argb(0, 0xb0, 0xb6, 0xc2), STEEL, Shader.TileMode.CLAMP));
            c.drawRect(cx - half, by - 0.6f, cx - gap, by + 0.6f + h * 0.006f, mRule);
            mRule.setShader(new LinearGradient(cx, 0, cx + half, 0, STEEL,
                    Color.argb(0, 0xb0, 0xb6, 0xc2), Shader.TileMode.CLAMP));
            c.drawRect(cx + gap, by - 0.6f, cx + half, by + 0.6f + h * 0.006f, mRule);
            mRule.setShader(null);
            mRule.setColor(STEEL_LIGHT);
            // The larger light diamond is drawn first so the smaller EMBER one sits on top of it.
            diamond(c, cx, by, mainSize * 0.14f, mRule);
            mRule.setColor(EMBER);
            diamond(c, cx, by, mainSize * 0.06f, mRule);

            // Sub line, wide-tracked.
            float subSize = mainSize * 0.48f;
            mText.setLetterSpacing(0.38f);
            mText.setShader(null);
            float sw = smallCaps(null, "WARRIOR WITHIN", 0, 0, subSize, mText);
            float subBase = h * 0.84f;
            mText.setShader(steel(subBase - subSize * 0.75f, subBase));
            // Shifts the centred sub line right by 0.19 em, half its 0.38 em letter spacing.
            smallCaps(c, "WARRIOR WITHIN", (w - sw) / 2f + subSize * 0.19f,
                    subBase, subSize, mText);
            // Leaves the paint without a shader that is positioned for this frame's baseline.
            mText.setShader(null);
        }

        /**
         * Vertical four-stop steel: near white at the top, mid grey at 45%, a dark band at 62% and
         * a lighter grey at the bottom.
         */
        private Shader steel(float y0, float y1) {
            return new LinearGradient(0, y0, 0, y1, new int[]{
                    Color.rgb(0xfa, 0xfc, 0xff), Color.rgb(0xc4, 0xca, 0xd4),
                    Color.rgb(0x46, 0x4a, 0x54), Color.rgb(0xaa, 0xb0, 0xbc)},
                    new float[]{0f, 0.45f, 0.62f, 1f}, Shader.TileMode.CLAMP);
        }
    }

    /**
     * Draws a hexagonal tablet button with a double border, two seals and letter-spaced caps; it
     * turns red when pressed or focused and greys its text when disabled.
     */
    static final class MenuButton extends View {
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final Path mInner = new Path();
        private final String mLabel;
        private final boolean mSmall;
        /**
         * Null means the label is centred; otherwise the label is drawn from the left and this
         * text is drawn right-aligned.
         */
        private String mNote;
        /**
         * Set on touch down and cleared on up or cancel; onDraw uses it for the pressed colours.
         */
        private boolean mDown;

        MenuButton(Context ctx, String label, boolean small) {
            super(ctx);
            mLabel = label.toUpperCase(Locale.US);
            mSmall = small;
            mText.setTypeface(SERIF_BOLD);
            mEdge.setStyle(Paint.Style.STROKE);
            // Clickable lets View's own touch handling deliver clicks; focusable lets keyboard
            // focus light the button like a press.
            setClickable(true);
            setFocusable(true);
        }

        /** Optional note drawn right-aligned; the label then moves to the left. */
        void setNote(String note) {
            mNote = note;
            // Redraws because the note changes the label layout.
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDown = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDown = false;
                    invalidate();
                    break;
            }
            // The pressed flag is only bookkeeping; super still performs the click and reports the
            // event as handled.
            return super.onTouchEvent(e);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Redraws because the text alpha in onDraw depends on isEnabled().
            super.setEnabled(enabled);
            invalidate();
        }

        /** Pointed hexagonal tablet outline within the given bounds. */
        private static void panel(Path p, float l, float t, float r, float b) {
            // The points are inset by 32% of the height, so a 40-tall panel has tips 12.8 in from
            // each side edge, and the left and right vertices sit at mid-height.
            float h = b - t, ins = h * 0.32f;
            p.reset();
            p.moveTo(l, t + h / 2);
            p.lineTo(l + ins, t);
            p.lineTo(r - ins, t);
            p.lineTo(r, t + h / 2);
            p.lineTo(r - ins, b);
            p.lineTo(l + ins, b);
            p.close();
        }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float dp = getResources().getDisplayMetrics().density;
            // A 2dp inset on every side keeps the heavy border stroke inside the view bounds.
            float l = 2 * dp, t = 2 * dp, r = w - 2 * dp, b = h - 2 * dp;
            panel(mPath, l, t, r, b);
            // The inner outline is the same shape shrunk 3.5dp inward, forming the second bezel.
            final float in = 3.5f * dp;
            panel(mInner, l + in, t + in, r - in, b - in);
            boolean lit = mDown || isFocused();

            // Fill: dark steel at rest, red when pressed or focused.
            if (lit) {
                // With a null positions array, the three reds are spaced evenly down the height.
                mFill.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                        Color.rgb(0xd6, 0x3c, 0x34), Color.rgb(0x96, 0x14, 0x12),
                        Color.rgb(0x4e, 0x08, 0x08)},
                        null, Shader.TileMode.CLAMP));
            } else {
                mFill.setShader(new LinearGradient(0, 0, 0, h,
                        Color.argb(230, 0x22, 0x25, 0x2b),
                        Color.argb(240, 0x0a, 0x0b, 0x0d), Shader.TileMode.CLAMP));
            }
            c.drawPath(mPath, mFill);
            mFill.setShader(null);

            // Heavy engraved border plus the inset line.
            mEdge.setStrokeWidth(Math.max(1f, dp * 1.3f));
            mEdge.setShader(new LinearGradient(0, 0, 0, h,
                    STEEL_LIGHT, STEEL_DARK,
                    Shader.TileMode.CLAMP));
            c.drawPath(mPath, mEdge);
            mEdge.setShader(null);
            mEdge.setStrokeWidth(Math.max(1f, dp * 0.6f));
            mEdge.setColor(lit ? Color.argb(170, 0xff, 0xbe, 0xb4)
                    : Color.argb(110, 0xb0, 0xb6, 0xc2));
            c.drawPath(mInner, mEdge);

            // Flanking seals.
            mFill.setColor(lit ? Color.rgb(0xfa, 0xec, 0xe8) : EMBER);
            diamond(c, l + in + h * 0.2f, h / 2f,
                    h * 0.1f, mFill);
            diamond(c, r - in - h * 0.2f, h / 2f,
                    h * 0.1f, mFill);

            // Engraved caps, letter-spaced.
            int a = isEnabled() ? 0xff : 0x6e;
            float ts = h * (mSmall ? 0.36f : 0.38f);
            mText.setLetterSpacing(0.14f);
            mText.setTextSize(ts);
            mText.setColor(lit ? Color.argb(a, 255, 246, 244)
                    : Color.argb(a, 226, 230, 238));
            // The ascent is negative and the descent positive, so subtracting their average
            // centres the glyph box vertically; the extra 2% of height nudges it down.
            float baseline = h / 2f - (mText.descent() + mText.ascent()) / 2f + h * 0.02f;
            mText.setTextAlign(Paint.Align.LEFT);
            // Measure-only pass; smallCaps restores the paint to ts afterwards, so the later draws
            // start at the right size.
            float tw = smallCaps(null, mLabel, 0, 0, ts, mText);
            if (mNote == null) {
                smallCaps(c, mLabel, (w - tw) / 2f, baseline, ts, mText);
            } else {
                // The label starts 0.75 of the height from the left and the note ends the same
                // distance from the right, clearing the seals at both ends.
                float tx = h * 0.75f;
                smallCaps(c, mLabel, tx, baseline, ts, mText);
                mText.setTextAlign(Paint.Align.RIGHT);
                // When lit the note keeps the label colour; at rest it is red at the same alpha.
                mText.setColor(lit ? mText.getColor()
                        : Color.argb(a, 210, 52, 44));
                // The note is drawn in one call at full size, without small capitals.
                c.drawText(mNote, w - tx, baseline, mText);
                mText.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    /**
     * Draws `s` with synthesized small capitals: the first letter of each word
     * stays at full size and the rest are scaled to 78%; the word "OF" is
     * drawn entirely at the smaller size. Pass c == null to measure only;
     * returns the advance width. Restores the paint's text size to `size`.
     */
    static float smallCaps(Canvas c, String s, float x, float baseline,
                           float size, Paint p) {
        // Trace with "OF ME": O and F are small because "OF " matches at the word start, the space
        // is small as well, M is full size and E is small; an "OF" at the very end of the string
        // has no trailing space, so its O stays full size.
        float sx = x;
        boolean word = true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String one = String.valueOf(ch);
            boolean of = word && s.startsWith("OF ", i);
            p.setTextSize(word && !of ? size : size * 0.78f);
            if (c != null) c.drawText(one, sx, baseline, p);
            sx += p.measureText(one);
            // The next character starts a word only if this one is a space, so leading spaces and
            // repeated spaces behave the same way.
            word = ch == ' ';
        }
        p.setTextSize(size);
        return sx - x;
    }

    static void diamond(Canvas c, float cx, float cy, float r, Paint p) {
        // The rhombus is r high on each side of the centre but only 0.7r wide, and a new Path is
        // built on every call.
        Path d = new Path();
        d.moveTo(cx, cy - r);
        d.lineTo(cx + r * 0.7f, cy);
        d.lineTo(cx, cy + r);
        d.lineTo(cx - r * 0.7f, cy);
        d.close();
        c.drawPath(d, p);
    }

    /** Stone blocks, a red sigil, dust, a vignette and a framed border. */
    static final class Backdrop extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        /**
         * Screen density, used in place of dp() because the drawable holds no Context.
         */
        private final float mDp;

        Backdrop(float dp) {
            mDp = dp;
        }

        @Override
        public void draw(Canvas c) {
            // Coordinates start at 0,0 and take their size from the current bounds.
            int w = getBounds().width(), h = getBounds().height();
            stone(c, w, h);
            sigil(c, w, h);
            dust(c, w, h);

            // Vignette to lift the foreground text.
            mPaint.setShader(new RadialGradient(w * 0.5f, h * 0.42f,
                    Math.max(w, h) * 0.75f, new int[]{
                    Color.argb(0, 0, 0, 0), Color.argb(90, 0, 0, 0),
                    Color.argb(235, 0, 0, 0)}, new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, mPaint);
            mPaint.setShader(null);
            frame(c, w, h);
        }

        private void stone(Canvas c, int w, int h) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                    Color.rgb(0x14, 0x16, 0x1a), Color.rgb(0x22, 0x25, 0x2b),
                    Color.rgb(0x10, 0x11, 0x14)}, new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, mPaint);
            mPaint.setShader(null);

            // Ashlar: rough-cut blocks in irregular courses, lit from above,
            // each set off by a shadowed joint and an engraved edge.
            Random rnd = new Random(11);
            // Rows are at least 34dp tall or a ninth of the height: 1080 px at density 2 gives
            // max(68, 120) = 120. Starting at -0.3 rows cuts the top course.
            final float row = Math.max(mDp * 34, h / 9f);
            final float gap = Math.max(1f, mDp * 1.6f);
            mLine.setStyle(Paint.Style.STROKE);
            for (float y = -row * 0.3f; y < h; y += row) {
                // Each course starts up to 1.5 rows left of the edge, so vertical joints do not
                // line up between courses.
                float x = -rnd.nextFloat() * row * 1.5f;
                while (x < w) {
                    // Block widths fall between 1.4 and 3.0 row heights.
                    float bw = row * (1.4f + rnd.nextFloat() * 1.6f);
                    int base = rnd.nextInt(16);
                    int warm = rnd.nextInt(6);
                    // base 0 to 15 varies the brightness and warm 0 to 5 tints the green and blue
                    // channels, so the top colour ranges from 38,40,45 to 53,60,65.
                    mPaint.setShader(new LinearGradient(0, y, 0, y + row,
                            Color.rgb(38 + base, 40 + base + warm, 45 + base + warm),
                            Color.rgb(24 + base, 25 + base, 28 + base), Shader.TileMode.CLAMP));
                    // Insetting each block by gap leaves a dark joint twice the gap wide between
                    // neighbours, where the background gradient shows.
                    c.drawRect(x + gap, y + gap, x + bw - gap, y + row - gap, mPaint);
                    mPaint.setShader(null);
                    // Lit top edge, shadowed bottom edge.
                    mLine.setStrokeWidth(Math.max(1f, mDp * 0.8f));
                    mLine.setColor(Color.argb(40, 200, 210, 225));
                    c.drawLine(x + gap * 2, y + gap * 1.5f, x + bw - gap * 2,
                            y + gap * 1.5f, mLine);
                    mLine.setColor(Color.argb(120, 0, 0, 0));
                    c.drawLine(x + gap * 2, y + row - gap * 1.5f, x + bw - gap * 2,
                            y + row - gap * 1.5f, mLine);
                    // Occasional hairline crack down the face.
                    if (rnd.nextInt(4) == 0) {
                        mPath.reset();
                        float cx = x + bw * (0.2f + rnd.nextFloat() * 0.6f);
                        float cy = y + gap * 2;
                        mPath.moveTo(cx, cy);
                        for (int s = 0; s < 4; s++) {
                            cx += (rnd.nextFloat() - 0.5f) * row * 0.5f;
                            cy += row * 0.22f;
                            mPath.lineTo(cx, cy);
                        }
                        mLine.setColor(Color.argb(90, 0, 0, 0));
                        c.drawPath(mPath, mLine);
                    }
                    x += bw;
                }
            }
        }

        /**
         * Sized from the shorter side so the outer ring fits: r is 46% of it, and the rings lie at
         * r, 0.86r and 0.42r.
         */
        private void sigil(Canvas c, int w, int h) {
            float cx = w * 0.5f, cy = h * 0.5f;
            float r = Math.min(w, h) * 0.46f;

            // Concentric guard rings, a ring of hash marks and six nodes.
            mLine.setStyle(Paint.Style.STROKE);
            mLine.setColor(Color.argb(80, 0x96, 0x12, 0x10));
            mLine.setStrokeWidth(Math.max(1f, r * 0.012f));
            c.drawCircle(cx, cy, r, mLine);
            c.drawCircle(cx, cy, r * 0.86f, mLine);
            c.drawCircle(cx, cy, r * 0.42f, mLine);
            Random rnd = new Random(5);
            mLine.setStrokeWidth(Math.max(1f, r * 0.009f));
            // 64 marks, one every 5.625 degrees, each from 0.89r out to a random 0.94r to 0.98r,
            // with the outer tip bent sideways by 2% of r to either side.
            for (int i = 0; i < 64; i++) {               // hash-mark rune ring
                double a = i * Math.PI * 2 / 64;
                float r0 = r * 0.89f, r1 = r * (0.94f + rnd.nextFloat() * 0.04f);
                float a0 = (float) Math.cos(a), a1 = (float) Math.sin(a);
                float nx = -a1 * r * 0.02f, ny = a0 * r * 0.02f;
                boolean concave = rnd.nextBoolean();
                c.drawLine(cx + a0 * r0, cy + a1 * r0,
                        cx + a0 * r1 + (concave ? nx : -nx),
                        cy + a1 * r1 + (concave ? ny : -ny), mLine);
            }
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 6; i++) {                // node circles
                // Starting at -90 degrees puts the first node at the top; the rest follow every 60
                // degrees on a circle of 0.64r.
                double a = -Math.PI / 2 + i * Math.PI / 3;
                float x = cx + (float) Math.cos(a) * r * 0.64f;
                float y = cy + (float) Math.sin(a) * r * 0.64f;
                mPaint.setColor(Color.argb(45, 0x96, 0x12, 0x10));
                c.drawCircle(x, y, r * 0.13f, mPaint);
                // Each node gets a faint fill, then an outline in the current hash-mark stroke
                // width.
                c.drawCircle(x, y, r * 0.13f, mLine);
            }

            // Three inward spiral arms.
            mLine.setStrokeWidth(Math.max(1f, r * 0.03f));
            mLine.setStrokeCap(Paint.Cap.ROUND);
            for (int arm = 0; arm < 3; arm++) {
                mPath.reset();
                double base = arm * Math.PI * 2 / 3;
                // 41 points turn 0.07 rad each, 2.8 rad in total, while the radius shrinks from
                // 0.36r to 0.36r times 6/46, about 0.047r.
                for (int i = 0; i <= 40; i++) {
                    double a = base + i * 0.07;
                    double rr = r * 0.36f * (1.0 - i / 46.0);
                    float x = cx + (float) (Math.cos(a) * rr);
                    float y = cy + (float) (Math.sin(a) * rr);
                    if (i == 0) mPath.moveTo(x, y);
                    else mPath.lineTo(x, y);
                }
                c.drawPath(mPath, mLine);
            }
            // mLine is shared with stone() and frame(), so the round cap is reset before anyone
            // else strokes with it.
            mLine.setStrokeCap(Paint.Cap.BUTT);
        }

        private void dust(Canvas c, int w, int h) {
            // Seed 7 fixes the 70 specks: radii of 0.5 to 1.6dp, alpha 30 to 99.
            Random rnd = new Random(7);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 70; i++) {
                float x = rnd.nextFloat() * w, y = rnd.nextFloat() * h;
                float r = mDp * (0.5f + rnd.nextFloat() * 1.1f);
                mPaint.setColor(Color.argb(30 + rnd.nextInt(70), 0xd6, 0xcc, 0xba));
                c.drawCircle(x, y, r, mPaint);
            }
        }

        /** Double border with red diamonds at the corners and edge midpoints. */
        private void frame(Canvas c, int w, int h) {
            // The outer border is inset 10dp and the inner one 14dp, so the two lines run 4dp
            // apart; the diamonds have a 4dp radius, 3.2dp at the edge midpoints.
            float m = mDp * 10, arm = mDp * 14, g = mDp * 4;
            mLine.setStrokeWidth(Math.max(1f, mDp * 1.0f));
            mLine.setColor(Color.argb(150, 0xb0, 0xb6, 0xc2));
            c.drawRect(m, m, w - m, h - m, mLine);
            mLine.setStrokeWidth(Math.max(1f, mDp * 0.6f));
            mLine.setColor(Color.argb(80, 0xb0, 0xb6, 0xc2));
            c.drawRect(arm, arm, w - arm, h - arm, mLine);
            mPaint.setColor(Color.argb(220, 0xb2, 0x1a, 0x18));
            diamond(c, m, m, g, mPaint);
            diamond(c, w - m, m, g, mPaint);
            diamond(c, m, h - m, g, mPaint);
            diamond(c, w - m, h - m, g, mPaint);
            diamond(c, w / 2f, m, g * 0.8f, mPaint);
            diamond(c, w / 2f, h - m, g * 0.8f, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // OPAQUE holds because stone() first fills the whole bounds with a fully opaque
            // gradient.
            return android.graphics.PixelFormat.OPAQUE;
        }
    }
}
