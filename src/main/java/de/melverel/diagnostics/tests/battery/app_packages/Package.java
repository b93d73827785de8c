package de.melverel.diagnostics.tests.battery.app_packages;

/**
 * An installed app: its label and its package name.
 */
public class Package {

    private final String name;
    private final String packageName;

    public Package(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
