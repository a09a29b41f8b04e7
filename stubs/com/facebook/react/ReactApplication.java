/* Stand-in for React Native: the application lists the React packages of the app. */
package com.facebook.react;

import java.util.List;

public interface ReactApplication {
    List<ReactPackage> getPackages();
}
