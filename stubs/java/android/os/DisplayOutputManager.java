/*
 * Stand-in for the box's vendor display output service: counts the display folders under
 * /sys/class/display and writes a new mode into the HDMI mode file, as the box's driver shows it.
 */
package android.os;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DisplayOutputManager {
    public DisplayOutputManager() throws RemoteException {
    }

    public int getDisplayNumber() {
        File[] displays = new File("/sys/class/display").listFiles(File::isDirectory);
        return displays == null ? 0 : displays.length;
    }

    public void setMode(int display, int type, String mode) {
        try (FileWriter writer = new FileWriter("/sys/class/display/HDMI/mode")) {
            writer.write(mode + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The mode file is all the configuration kept here
    public void saveConfig() {
    }
}
