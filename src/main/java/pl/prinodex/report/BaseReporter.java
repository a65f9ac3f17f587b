/*
 * Base class for reporters: it keeps the ReportParams given at construction and offers two
 * error-level logging helpers, each tagged with the concrete subclass.
 */
package pl.prinodex.report;

import pl.prinodex.commonutils.AppLog;

public abstract class BaseReporter {

    private ReportParams params;

    public BaseReporter(ReportParams params) {
        this.params = params;
    }

    protected void logClassEvent(Class clazz, Object o) {
        AppLog.error(this.getClass(), clazz.getSimpleName() + " - param: " + o);
    }

    protected void logEvent(String s, Object o) {
        AppLog.error(this.getClass(), s + " - param: " + o);
    }
}
