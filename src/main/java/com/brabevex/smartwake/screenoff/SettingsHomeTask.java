/*
 * A Runnable that keeps a reference to a SettingsHome activity; its run method does nothing.
 */
package com.brabevex.smartwake.screenoff;

class SettingsHomeTask implements Runnable {
    final SettingsHome settingsHome;

    SettingsHomeTask(SettingsHome settingsHome) {
        this.settingsHome = settingsHome;
    }

    public void run() {

    }
}
