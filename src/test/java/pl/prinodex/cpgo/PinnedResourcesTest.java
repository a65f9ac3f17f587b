/*
 * Checks that the ids held in Resources2 and R2 still match the resources built from res/. Two
 * strings must read the same text as their R entries, and the fmc layout must inflate with views
 * of the expected types under the pinned view ids.
 */
package pl.prinodex.cpgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.prinodex.fmcmodule.R2;

/** The ids the code hard-codes must still name the resources aapt builds from res/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PinnedResourcesTest {

    @Test
    public void hardCodedStringIdsReadTheAppStrings() {
        Context context = RuntimeEnvironment.getApplication();
        // Compares texts rather than ids, so the test passes as long as both ids reach the same
        // string.
        assertEquals(context.getString(R.string.subtitles), context.getString(pl.lordevia.Resources2.Strings.subtitles));
        assertEquals(context.getString(R.string.select_subtitles_size),
                context.getString(pl.lordevia.Resources2.Strings.select_subtitles_size));
    }

    @Test
    public void nextMaterialLayoutIdsResolve() {
        // Inflating with no parent is enough here, as the test checks only findViewById results
        // and view classes.
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R2.LayoutIds.fmc_layout, null);
        assertTrue(layout.findViewById(R2.ViewIds.reco_next) instanceof TextView);
        assertTrue(layout.findViewById(R2.ViewIds.autoplay_close) instanceof ImageButton);
        assertTrue(layout.findViewById(R2.ViewIds.images_container) instanceof LinearLayout);
    }
}
