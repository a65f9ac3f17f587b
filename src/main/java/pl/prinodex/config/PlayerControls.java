/*
 * Declares the contract between a video player's controls and their host: the host drives the
 * controls through these methods, and the controls report back through the nested listener
 * interfaces. A PlayerListener supplies a PlayerConfig, receives a PlayerControls through
 * onPlayerReady, attaches and detaches views, and is told when a SettingItem is selected or
 * changed. PlayerConfig defaults to a VOD stream in MINI mode. SettingItem bundles a setting's
 * title, current choice, description, option list and the OptionListener for that setting.
 */
package pl.prinodex.config;

import android.view.View;

import java.util.List;

public interface PlayerControls {
  void release();

  void setTitle(String title);

  void setListener(PlayerListener listener);

  void setTextListener(TextChangeListener listener);

  void setEnabled(boolean playable);

  void setTimeListener(TimeListener listener);

  /**
   * Reports the playback position (PlayerController passes whole seconds) and whether an ad group
   * is playing.
   */
  void onPositionChanged(int position, boolean advert);

  void setSize(int width, int height);

  void showControls();

  void hideControls();

  enum ScreenMode {
    /**
     * Full screen mode
     */
    FULL,
    /**
     * Mini screen mode
     */
    MINI
  }

  ;

  /**
   * Stream type
   */
  enum StreamType {
    /**
     * Video on demand
     */
    VOD,
    /**
     * Live stream
     */
    LIVE,
    /**
     * Ad video
     */
    ADVERT
  }

  ;

  class PlayerConfig {
    public StreamType streamType = StreamType.VOD;
    public ScreenMode screenMode = ScreenMode.MINI;
  }

  interface TextChangeListener {
    void onTextChanged(String leftText, String rightText);
  }

  /**
   * Both a long and an int overload must be implemented, since either width of time value can be
   * reported.
   */
  interface TimeListener {
    void onTimeChanged(long time);

    void onTimeChanged(int time);
  }

  interface OptionListener {
    void onOptionChanged(String item);
  }

  /**
   * Fields are package-visible; description has no getter and shows up only in toString.
   */
  class SettingItem {
    String title;
    String selected;
    String description;
    List<String> options;
    OptionListener settingChanged;

    /**
     * Keeps the given references as they are; the options list is stored, not copied.
     */
    public SettingItem(String title, String selected, String description, List<String> options, OptionListener settingChanged) {
      this.title = title;
      this.selected = selected;
      this.description = description;
      this.options = options;
      this.settingChanged = settingChanged;
    }

    public String getTitle() {
      return title;
    }

    public String getSelected() {
      return selected;
    }

    public List<String> getOptions() {
      return options;
    }

    public OptionListener getSettingChanged() {
      return settingChanged;
    }

    @Override
    public String toString() {
      return "SettingItem{" +
          "title='" + title + '\'' +
          ", selected='" + selected + '\'' +
          ", description='" + description + '\'' +
          ", options=" + options +
          ", settingChanged=" + settingChanged +
          '}';
    }

    /**
     * Replaces the current choice with the given value; it is not checked against options, so a
     * value outside the list is accepted.
     */
    public void setSelected(String title) {
      this.selected = title;
    }
  }

  interface PlayerListener {
    void onPlayerReady(PlayerControls playerControls);

    PlayerConfig getConfig();

    void onSettingSelected(SettingItem settingItem);

    void onSettingChanged(SettingItem settingItem);

    void attachView(View view);

    void detachView(View view);
  }

}
