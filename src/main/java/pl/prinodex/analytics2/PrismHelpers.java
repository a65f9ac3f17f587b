package pl.prinodex.analytics2;

import android.content.Context;

import pl.prinodex.cpgo.gemius.GemiusPrismHitDatabase;

/**
 * Holds the hit storage the application opens at start, so every Prism client of the process
 * shares one database.
 */
public class PrismHelpers {
    private GemiusPrismHitDatabase hitStorage;

    public PrismHelpers() {
    }

    public void initStorage(Context context) {
        // Only the first call opens the database; later calls keep it, whatever context they pass.
        if (hitStorage == null) {
            hitStorage = new GemiusPrismHitDatabase(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    /**
     * Null until initStorage is called.
     */
    public GemiusPrismHitDatabase getHitStorage() {
        return hitStorage;
    }
}
