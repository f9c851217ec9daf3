/*
 * Holds settings as public mutable fields with defaults: empty credentials, port and firmware,
 * high resolution, PTZ off, manual recording on.
 */
package com.pelmetra.avtechdvr;

public class LiteIPC {
    public String UsernameEncrypt = "";
    public String PasswordEncrypt = "";
    public String Resolution = "high";

    public boolean ptz_control = false;
    public boolean ptz_zoom = false;
    public String VideoPort = "";
    public String FirmwareVersion = "";
    public boolean manual_record = true;
}
