package pl.prinodex.cpgo.Utils;

import android.content.Context;

import com.b.a.o;

public class ImageLoaderInitializer {

    /**
     * Runs once with the given context before images are loaded.
     */
    public static void init(Context context) {
        com.b.a.k.a(context)
                .a(com.b.a.l.b_2.NO_ENCRYPTION)
                .a(com.b.a.l.a(context))
                .a(o.FULL)
                .i();

    }


    public enum ListObservationType {OBSERVED_LIST}
}
