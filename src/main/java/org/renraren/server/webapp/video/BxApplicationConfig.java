/*
 * Shared constants naming the config file, the streams directory and the video placeholder names
 * used across the video webapp.
 */
package org.renraren.server.webapp.video;

public interface BxApplicationConfig {
  /**
   * VIDEOS_FILE and DESCRIPTORS_FILE hold the same file name.
   */
  static final String VIDEOS_FILE = "config.xml";
  static final String DESCRIPTORS_FILE = "config.xml";

  static final String STREAMS_DIRECTORY = "streams/";

  static final String VIDEO_PLACEHOLDER_1 = "temp1";
  static final String VIDEO_PLACEHOLDER_TEMP = "temp1";
  static final String VIDEO_PLACEHOLDER_2 = "temp2";
}
