/*
 * Stand-in for Crosswalk (not served): the settings of a web view. JavaScript is what the headless
 * browser behind XWalkView honours; the others are kept as set.
 */
package org.xwalk.core;

public class XWalkSettings {
    boolean javaScriptEnabled = true;

    public void setJavaScriptEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean enabled) {
    }

    public void setAllowFileAccessFromFileURLs(boolean enabled) {
    }

    public void setAllowUniversalAccessFromFileURLs(boolean enabled) {
    }

    public void setDomStorageEnabled(boolean enabled) {
    }

    public void setDatabaseEnabled(boolean enabled) {
    }

    public void setAllowContentAccess(boolean enabled) {
    }

    public void setSupportMultipleWindows(boolean enabled) {
    }
}
