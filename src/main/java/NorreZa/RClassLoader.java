/*
 * Class loader whose addURL is public and adds each URL at most once; null is ignored.
 */
package NorreZa;

import java.net.URL;
import java.net.URLClassLoader;

public class RClassLoader extends URLClassLoader {

  public RClassLoader(URL[] urls) {
    super(urls);
  }

  public void addURL(URL url) {
    if (url == null) {
      return;
    }
    URL[] arr = getURLs();
    boolean doit = true;
    for (int x = 0; x < arr.length; x++) {
      // doit stays true only while no URL already registered equals the new one.
      doit = (doit && !url.equals(arr[x]));
    }
    if (doit) {
      super.addURL(url);
    }
  }
}
