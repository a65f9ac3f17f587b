package pl.prinodex.cpgo.Utils.Errors;

import com.d.a.a.f;

/**
 * Forwards each error it gets by calling a() on it.
 */
public class ErrorLogSink implements f {

    @Override
    public void a(com.d.a.a.e_2 error) {
        error.a();
    }
}
