/*
 * Holds the base URL per environment that AppEventMonitor selects by stream name prefix and
 * appends validate_token or set_status to; the *_STREAM_STATUS values are those bases with
 * set_status appended.
 */
package org.renraren.server.plugin.examples;

public class Constant {

    public static final String PROD = "https://safety.streaming.example/api/v1/streaming/";
    public static final String TEST = "https://safety-test.streaming.example/api/v1/streaming/";
    public static final String DEV = "http://localhost/api/v1/streaming/";
    public static final String INT = "https://safety-red5.streaming.example/api/v1/streaming/";

    public static final String PROD_STREAM_STATUS = PROD + "set_status";
    public static final String TEST_STREAM_STATUS = TEST + "set_status";
    public static final String INT_STREAM_STATUS = INT + "set_status";
    public static final String DEV_STREAM_STATUS = DEV + "set_status";

}
