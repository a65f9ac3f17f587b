package pl.prinodex.cpgo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.prinodex.fmcmodule.FmcLayout;
import pl.prinodex.fmcmodule.R2;

/** The ids the code hard-codes must still name the resources aapt builds from res/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PinnedResourcesTest {

    @Test
    public void hardCodedStringIdsReadTheAppStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.subtitles), context.getString(pl.lordevia.Resources2.Strings.subtitles));
        assertEquals(context.getString(R.string.select_subtitles_size),
                context.getString(pl.lordevia.Resources2.Strings.select_subtitles_size));
    }

    @Test
    public void nextMaterialPanelInflatesItsPinnedLayout() {
        FmcLayout layout = new FmcLayout(RuntimeEnvironment.getApplication(), Collections.emptyList(), null);
        assertEquals(View.INVISIBLE, layout.findViewById(R2.ViewIds.reco_next).getVisibility());
        assertEquals(View.INVISIBLE, layout.findViewById(R2.ViewIds.autoplay_close).getVisibility());
    }
}
