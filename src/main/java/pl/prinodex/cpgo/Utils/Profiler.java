package pl.prinodex.cpgo.Utils;

import java.util.Hashtable;

/**
 * Profiler to zliczenia czasu operacji (jak speed test)
 * UWAGA: Profiler niczego nie loguje. Wystarczy odpytac metode getReport() i sobie wyswietlic/wylogowac wynik
 * <p/>
 * 1. Podczas zliczania czasu operacji nalezy wywolac startTimer("nazwa"), a gdy operacja sie zakonczy stopTimer("nazwa").
 * Mozna zliczac kilka operacji rownolegle, startujac je pod roznymi nazwami.
 * <p/>
 * 2. Merytoryczny kontekst kazdej operacji jest nazwa jej timera, wiec dla kazdego nalezy podac inna nazwe.
 * Najlepiej gdy slowa wskazujace na rodzaj operacji beda pierwsze.
 * Np. Extract/... lub Vast/... lub Scte204/...
 * To ulatwi filtrowanie operacji wzgledem ich kontekstu.
 */
public class Profiler {
    private static final boolean VERBOSE = false;
    public static boolean profilingEnabled = false;
    public static boolean logToConsole = false;

    private static Hashtable<String, Profiler> instances = new Hashtable<String, Profiler>();

    private String name = "PROFILER";
    private Hashtable<String, OpTimer> timers = new Hashtable<String, OpTimer>();

    private StringBuilder report = new StringBuilder();

    /**
     * Named profilers are shared process-wide; the Hashtable keeps concurrent get/put from
     * corrupting the map, but two threads may still both create one for the same new name.
     */
    public static Profiler getInstance(String name) {
        Profiler instance = instances.get(name);
        if (instance == null) {
            instance = new Profiler(name);
            instances.put(name, instance);
        }

        return instance;
    }

    private Profiler(String name) {
        this.name = name;
    }

    /**
     * Restarting an existing name overwrites its start time and clears its end time, so the timer
     * can be stopped again.
     */
    final public Profiler startTimer(String name) {
        long startTimeMs = System.currentTimeMillis();

        OpTimer t = timers.get(name);
        if (t == null) {
            t = new OpTimer();
            timers.put(name, t);
        }

        t.startTime = startTimeMs;
        t.endTime = 0L;

        return this;
    }

    /**
     * Returns {name, elapsed ms}, or null when the name was never started or was already stopped
     * since its last start.
     */
    final public Object[] stopTimer(String name, String msg) {
        long stopTimeMs = System.currentTimeMillis();

        OpTimer t = timers.get(name);
        if (t == null) {
            return null;
        }

        // A set end time marks the timer as stopped; this blocks a second report line for the same
        // run.
        if (t.endTime > 0L) {
            return null;
        }

        t.endTime = stopTimeMs;

        long time = t.endTime - t.startTime;

        String str = (msg == null ? "" : msg + " ") + "OpTime( " + name + " ) = " + time + " ms";

        report.append('\n');
        report.append(str);

        return new Object[]{name, time};
    }

    public String getReport() {
        return report.toString();
    }

    private class OpTimer {
        long startTime = 0L;
        long endTime = 0L;
    }

}
