/*
 * Checks through Robolectric that opening AppActivity hides the navigation bar, lets the window
 * use the display cutout's short edges and posts an integrity report marked quando=abertura. It
 * also checks that an activity that is not the root of its task posts nothing. Both tests read the
 * report queue that TesteJogo empties before each test.
 */
package com.norretro.lzcen.arm64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends TesteJogo {

    @Test
    public void abreOJogoEEnviaOsRelatorios() throws Exception {
        AppActivity jogo = abrir();

        int ui = jogo.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                jogo.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertNotNull(receber("/integridade.vm\nquando=abertura\n", 20));
    }

    @Test
    public void foraDaRaizDaTarefaNaoEnvia() throws Exception {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class);
        // The flag is set on the built but not yet created activity, so it is already in place
        // when setup drives the lifecycle.
        shadowOf(c.get()).setIsTaskRoot(false);
        c.setup();

        // Matching on "/" accepts any report of either kind, so this waits 3 s and expects that
        // nothing at all arrived.
        assertNull(receber("/", 3));
    }
}
