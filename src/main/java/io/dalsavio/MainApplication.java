/*
 * Gives React Native its host: the application holds one ReactNativeHost whose single package is
 * RequestBackgroundServicePackage, so the module that package registers is what JavaScript can
 * look up by name.
 */
package io.dalsavio;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import io.dalsavio.ReactServices.RequestBackgroundServicePackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once per application, and every getReactNativeHost call returns this same instance.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    /**
     * The app's own native modules; JavaScript finds each by its name.
     */
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.<ReactPackage>singletonList(new RequestBackgroundServicePackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
