/*
 * Robolectric tests that open the launcher through LauncherStart.launch, with an empty release
 * folder from the Releases rule. They check that stored choices show up, that touch and keys
 * change and persist them, where the effect starts, when the panel border lights, and how the
 * FitLayout scales and centres the panel. Persistence is proven by launching a second activity in
 * the same test and reading its controls. find walks the decor view for a control, and field reads
 * private floats by reflection.
 */
package com.quavatra.mkarmageddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** O launcher aberto como o manifesto o abre. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    // Sem releases: a verificação de atualização não oferece nada.
    @Rule public LauncherStart.Releases releases = new LauncherStart.Releases();

    @Test
    public void screenHoldsTitleChipsAndSwitchWithStoredChoices() throws Exception {
        // commit() writes synchronously, so the values are in place before onCreate reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .edit().putInt("resolution", 2).putBoolean("show_fps", true).commit();
        var activity = LauncherStart.launch().get();

        assertNotNull(find(activity, CombatTitleView.class));
        // Index 2 is the "3x" chip.
        assertEquals(2, find(activity, ChipGroup.class).selected());
        assertTrue(find(activity, CombatSwitch.class).isOn());
    }

    @Test
    public void chipPickedByTouchOrDpadIsKept() throws Exception {
        var activity = LauncherStart.launch().get();
        var chips = find(activity, ChipGroup.class);

        // A lone ACTION_UP at chip 1's centre is enough to pick it.
        chips.dispatchTouchEvent(up(chips.chipCenterX(1), chips.getHeight() / 2f));
        assertEquals(1, chips.selected());
        // A fresh launch reads the stored index back.
        assertEquals(1, find(LauncherStart.launch().get(), ChipGroup.class).selected());

        // O efeito nasce no centro do chip, nas coordenadas da camada de efeitos.
        var fx = find(activity, CombatFx.class);
        // Expected point: chips' window position minus the effects layer's, plus the local point,
        // which is what burst computes by walking the parents. The 0.5 tolerance absorbs rounding.
        int[] at = new int[2], origin = new int[2];
        chips.getLocationInWindow(at);
        fx.getLocationInWindow(origin);
        assertEquals(at[0] - origin[0] + chips.chipCenterX(1), field(fx, "x"), 0.5f);
        assertEquals(at[1] - origin[1] + chips.getHeight() / 2f, field(fx, "y"), 0.5f);

        var frame = (PanelDrawable) ((View) chips.getParent()).getBackground();
        assertTrue(chips.requestFocus());
        // lit is 1 because the focused view's parent is the panel.
        assertEquals(1f, field(frame, "lit"), 0f);
        // DPAD_RIGHT moves the selection from chip 1 to chip 2.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(2, chips.selected());
        assertFalse("no último chip a tecla segue adiante",
                chips.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, key(KeyEvent.KEYCODE_DPAD_RIGHT)));
        // Um toque na tela entra no modo de toque e tira o foco dos controles.
        ReflectionHelpers.callInstanceMethod(chips.getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Entering touch mode clears focus, the listener sees no focused child of the panel and
        // sets 0.
        assertEquals(0f, field(frame, "lit"), 0f);

        // The choice made by key was stored too.
        assertEquals(2, find(LauncherStart.launch().get(), ChipGroup.class).selected());
    }

    @Test
    public void switchToggledByTouchEnterOrGamepadAIsKept() throws Exception {
        var activity = LauncherStart.launch().get();
        var fps = find(activity, CombatSwitch.class);

        // One ACTION_UP anywhere on the switch turns it on from the stored default off.
        fps.dispatchTouchEvent(up(5, 5));
        assertTrue(fps.isOn());
        assertTrue(find(LauncherStart.launch().get(), CombatSwitch.class).isOn());

        assertTrue(fps.requestFocus());
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_ENTER)));
        // ENTER and gamepad A each flip the switch.
        assertFalse(fps.isOn());
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(fps.isOn());
        assertTrue(find(LauncherStart.launch().get(), CombatSwitch.class).isOn());
    }

    @Test
    public void fitLayoutShrinksATallPanelAndCentresSpareHeight() throws Exception {
        var panel = (View) find(LauncherStart.launch().get(), ChipGroup.class).getParent();
        var fit = (View) panel.getParent();
        assertEquals(1f, panel.getScaleY(), 0f);
        float spare = fit.getHeight() - fit.getPaddingTop() - fit.getPaddingBottom() - panel.getHeight();
        assertEquals(spare / 2f, panel.getTranslationY(), 0.5f);

        // At 200dp the panel no longer fits, so it is scaled until its scaled height matches the
        // available height within 2px.
        RuntimeEnvironment.setQualifiers("h200dp");
        panel = (View) find(LauncherStart.launch().get(), ChipGroup.class).getParent();
        fit = (View) panel.getParent();
        float available = fit.getHeight() - fit.getPaddingTop() - fit.getPaddingBottom();
        assertTrue(panel.getScaleY() < 1f);
        assertEquals(available, panel.getHeight() * panel.getScaleY(), 2f);

        RuntimeEnvironment.setQualifiers("h80dp");
        panel = (View) find(LauncherStart.launch().get(), ChipGroup.class).getParent();
        // At 80dp the test expects the scale to stop at exactly 0.5, with no centring offset.
        assertEquals(0.5f, panel.getScaleY(), 0f);
        assertEquals(0f, panel.getTranslationY(), 0f);
    }

    static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first and in child order; returns the first match, or null when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static float field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the runtime class itself, so the field must be declared
        // there and be a float.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(owner);
    }

    private static MotionEvent up(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta keys.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    }

    private static KeyEvent key(int code) {
        // Only the key-down event; no key-up follows.
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }
}
