/*
 * Runs a subclass's invoke and turns the outcome into an int: 0 when it returns normally,
 * otherwise the caught DownloadException's result code.
 */
package com.obteria.media;

abstract class CallbackInvoker {
    int invokeSafely(long streamHandle, Object arg1, String arg2, String arg3, byte[] arg4, int arg5, int arg6) {
        try {
            invoke(streamHandle, arg1, arg2, arg3, arg4);
            return 0;
        }
        catch (DownloadException e) {
            return e.getResult();
        }
    }

    abstract void invoke(long streamHandle, Object arg1, String arg2, String arg3, byte[] arg4) throws DownloadException;
}
