package pl.prinodex.license;

/**
 * Reads one licence reply. getRawBytes gives the reply as kept after parsing (the parsers cut the
 * licence blob out of it), for storing.
 */
public interface LicenseParser {

    /**
     * May throw on a reply it can't read.
     */
    BaseLicense parse2(String response) throws Exception;

    /**
     * Meaningful only after parse2 has run on a reply.
     */
    byte[] getRawBytes();
}
