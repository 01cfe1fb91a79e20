/*
 * Values the app fills and passes to sessionStart; the tests show that null params or an empty
 * sessionId make sessionStart return null.
 */
package sdk.telemetry;

/** What an app tells of itself when a session starts. */
public class SessionParams {
    public String appId;
    public String bizType;
    public String sdkVersion;
    public String appVersion;
    public String sessionId;
    public String manufacturer;
    public String extra1;
    public String extra2;
    public String extra3;
    public String extra4;
    public int sdkType;
    public boolean debug;
}
