/*
 * Describes one subtitle track and converts its format to and from a file extension.
 */
package pl.prinodex.adapter.advert;

public class SubtitleTrack2 {
  public String title;
  public String language;
  public String file;
  public boolean defaultTrack;
  public boolean enabled;
  public Format2 format;

  /**
   * Maps SRT to "srt" and STL to "stl"; UNKNOWN gives null, and a null format throws
   * NullPointerException from the switch.
   */
  public String getExtension() {
    String ext = null;
    switch (this.format) {
      case SRT:
        ext = "srt";
        break;
      case STL:
        ext = "stl";
        break;
      default:
        ext = null;
        break;
    }

    return ext;
  }

  /**
   * Matching is exact and case-sensitive, so "SRT" becomes UNKNOWN; a null extension throws
   * NullPointerException.
   */
  public void setExtension(String extension) {
    if (extension.equals("srt")) {
      this.format = Format2.SRT;
    } else if (extension.equals("stl")) {
      this.format = Format2.STL;
    } else {
      this.format = Format2.UNKNOWN;
    }
  }

  public enum Format2 {
    SRT, STL, UNKNOWN
  }
}
