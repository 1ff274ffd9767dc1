/*
 * Builds the launcher screen in code: an animated background, a panel holding the title, a
 * resolution chip group and an FPS switch, a FitLayout around that panel, and an effects layer
 * drawn on top. Each control writes its choice to the "launcher" preferences as soon as it
 * changes, then plays an effect at the spot that changed, mapped into the effects layer's
 * coordinates by burst. onResume and onPause turn the background and title on and off through
 * setRunning, and onResume also calls into the UpdateChecker created at the end of onCreate.
 */
package com.quavatra.mkarmageddon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tela inicial: fundo, painel de opções e verificação de atualização. */
public class LauncherActivity extends Activity {

    /**
     * Owner/name pair handed to UpdateChecker; the release list path served in tests takes the
     * same two segments.
     */
    static final String REPO = "quavatra/mkarmageddon";

    /**
     * The tests write these keys literally, so renaming them loses stored choices and breaks those
     * tests.
     */
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_SHOW_FPS = "show_fps";

    /**
     * Kept as fields because onResume and onPause reach these views and the checker after
     * onCreate.
     */
    private ArenaBackgroundView background;
    private CombatTitleView title;
    private UpdateChecker updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tests open this same file name to seed and read choices.
        SharedPreferences preferences = getSharedPreferences("launcher", MODE_PRIVATE);

        background = new ArenaBackgroundView(this);
        title = new CombatTitleView(this);
        var fx = new CombatFx(this);

        // The same drawable is the panel background and the target of the focus listener below,
        // which lights its border.
        var frame = new PanelDrawable(CombatStyle.dp(this, 2));
        var panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(frame);
        // Padding equals the border width, so the controls sit inside the drawn frame.
        int pad = Math.round(frame.frame());
        panel.setPadding(pad, pad, pad, pad);

        // With nothing stored the index is 0, the "1x" chip.
        var chips = new ChipGroup(this, new String[] {"1x", "2x", "3x"},
                preferences.getInt(KEY_RESOLUTION, 0));
        chips.setListener(index -> {
            // apply() updates the in-memory preferences at once, so a second launch right after
            // already reads the new index.
            preferences.edit().putInt(KEY_RESOLUTION, index).apply();
            // The effect starts at the centre of the picked chip, halfway down the group.
            burst(fx, chips, CombatFx.Fx.WUMPA, chips.chipCenterX(index), chips.getHeight() / 2f);
        });
        // Off by default when nothing is stored.
        var fps = new CombatSwitch(this, preferences.getBoolean(KEY_SHOW_FPS, false));
        fps.setListener(on -> {
            preferences.edit().putBoolean(KEY_SHOW_FPS, on).apply();
            burst(fx, fps, CombatFx.Fx.NITRO, fps.getWidth() / 2f, fps.getHeight() / 2f);
        });

        panel.addView(title);
        panel.addView(label("Resolução"));
        panel.addView(chips);
        panel.addView(label("Mostrar FPS"));
        panel.addView(fps);

        var fit = new FitLayout(this);
        int margin = Math.round(CombatStyle.dp(this, 16));
        fit.setPadding(margin, margin, margin, margin);
        fit.addView(panel);

        // Children draw in the order they are added: background at the bottom, effects layer on
        // top.
        var root = new FrameLayout(this);
        root.addView(background);
        root.addView(fit);
        root.addView(fx);
        // A borda do painel acende enquanto um controle dele tem o foco.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) ->
                frame.setLit(now != null && now.getParent() == panel ? 1 : 0));
        setContentView(root);

        // Created after setContentView; onCreate always runs before onResume, so updates is set
        // when onResume uses it.
        updates = new UpdateChecker(this, REPO);
    }

    private TextView label(String text) {
        var label = new TextView(this);
        label.setText(text);
        label.setTypeface(CombatStyle.bold());
        label.setTextColor(CombatStyle.TEXT_DIM);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int pad = Math.round(CombatStyle.dp(this, 6));
        // Bottom padding is half the top, so each label sits closer to the control below it.
        label.setPadding(0, pad, 0, pad / 2);
        return label;
    }

    /** Toca o efeito no ponto (x, y) da view, levado às coordenadas da camada de efeitos. */
    private static void burst(CombatFx fx, View view, CombatFx.Fx kind, float x, float y) {
        // The point starts in the view's own coordinates and is carried up one parent at a time
        // until it reaches fx's parent; view must be inside that parent.
        float[] point = {x, y};
        for (View v = view; v != fx.getParent(); v = (View) v.getParent()) {
            // Each view's matrix (scale, translation) is applied before adding its layout offset,
            // because that transform acts around the view's own position. With scale 1,
            // translationY 30 and top 16, y grows by 46.
            v.getMatrix().mapPoints(point);
            point[0] += v.getLeft();
            point[1] += v.getTop();
        }
        // fx is added to the root without layout params, so the FrameLayout default fills the root
        // and root coordinates equal fx's own.
        fx.play(kind, point[0], point[1]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        background.setRunning(true);
        title.setRunning(true);
        // Resuming also lets the checker go on with pending work; the permission flow test
        // installs on a resume.
        updates.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        background.setRunning(false);
        // The checker gets no pause call; only the animations stop.
        title.setRunning(false);
    }
}
