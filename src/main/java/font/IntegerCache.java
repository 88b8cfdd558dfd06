/*
 * Wraps an Integer-to-Integer HashMap that is created empty and can be emptied again with clear().
 */
package font;

import java.util.HashMap;
import java.util.Map;

public class IntegerCache
{
  private Map<Integer, Integer> cache;
  
  public IntegerCache ()
  {
    cache = new HashMap<Integer, Integer> ();
  }
  
  public void clear()
  {
    cache.clear();
  }
}
