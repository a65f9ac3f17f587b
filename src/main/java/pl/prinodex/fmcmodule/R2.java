/*
 * Holds resource id constants grouped by kind. The layout and view groups are used when FmcLayout,
 * HeadLayout and NextMaterial inflate their layouts and look up child views. Each value must match
 * the id of the resource packaged with the app. A mismatch makes inflation fail or findViewById
 * return null.
 */
package pl.prinodex.fmcmodule;

public final class R2 {
  /**
   * The private constructor blocks instantiation; the class only holds constants.
   */
  private R2() {
  }

  /**
   * Layout ids passed to LayoutInflater.inflate.
   */
  public static final class LayoutIds {
    public static final int fmc_layout = 2131427463;

    public static final int head_layout = 2131427539;

    public static final int next_material = 2131427559;

    private LayoutIds() {
    }
  }

  /**
   * View ids passed to findViewById on the inflated layouts.
   */
  public static final class ViewIds {
    public static final int autoplay_close = 2131296335;

    public static final int autoplay_counter = 2131296336;

    public static final int autoplay_image = 2131296337;

    public static final int images_container = 2131296745;

    public static final int reco_next = 2131297219;

    public static final int reco_watch_also = 2131297220;

    public static final int skip_textview = 2131297293;

    public static final int text_holder = 2131297328;

    private ViewIds() {
    }
  }

  public static final class ColorIds {
    public static final int gray_unfocused = 2131099759;

    public static final int green_ipla = 2131099761;

    public static final int player_hud_black_transparent = 2131099798;

    public static final int white = 2131099835;

    private ColorIds() {
    }
  }

  public static final class DrawableIds {
    public static final int ico_skip_intro = 2131231054;

    public static final int player_close = 2131231181;

    public static final int player_close_hover = 2131231184;

    public static final int player_settings_rectangle_green = 2131231234;

    private DrawableIds() {
    }
  }

  public static final class StringIds {
    public static final int app_name = 2131623988;

    public static final int fmc_next = 2131624123;

    public static final int fmc_see_also = 2131624124;

    public static final int player_next = 2131624440;

    public static final int player_next_video = 2131624441;

    public static final int player_skip_intro = 2131624465;

    private StringIds() {
    }
  }
}
