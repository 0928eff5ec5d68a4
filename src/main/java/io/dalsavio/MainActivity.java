package io.dalsavio;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "dalsavio_client";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The delegate gets the same name getMainComponentName returns, so it renders the component
    // registered from JavaScript.
    return new CustomReactActivityDelegate(this, getMainComponentName());
  }

  /**
   * Inherits all behaviour from ReactActivityDelegate; the constructor only forwards the activity
   * and component name.
   */
  class CustomReactActivityDelegate extends ReactActivityDelegate{

    public CustomReactActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

  }
}
