/*
 * Stand-in for what a device does before the app's code runs and Robolectric, the host here,
 * leaves out: an installed WebView package, and the start of WorkManager that the manifest's
 * InitializationProvider does. androidx.startup starts it once a process and keeps that instance,
 * while Robolectric makes a new application for each test, so here work-testing's WorkManager is
 * started anew with each application.
 * Named as the application in robolectric.properties.
 */
package ir.bravolia.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import androidx.work.testing.WorkManagerTestInitHelper;
import org.robolectric.shadows.ShadowWebView;

public class HostApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
    WorkManagerTestInitHelper.initializeTestWorkManager(this);
  }
}
