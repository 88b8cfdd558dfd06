package font;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * help to apply default font to all TextView in a layout
 *
 */
public class ViewFonts
{
  private static Typeface sDefaultTypeface;
  
  /**
   * apply Typeface to all TextView in a ViewGroup,
   * except those who can not be set
   * 
   * @param typeface Typeface to apply
   * @param root ViewGroup to apply
   */
  public static void applyTypeface (Typeface typeface, ViewGroup root)
  {
    if (null == root || null == typeface)
    {
      return;
    }
    
    // Recurses into nested groups so every descendant TextView gets the font.
    for (int i = 0; i < root.getChildCount (); i++)
    {
      View child = root.getChildAt (i);
      if (child instanceof ViewGroup)
      {
        applyTypeface (typeface, (ViewGroup)child);
      }
      else
      {
        // Leaves that are not TextViews fail the cast and are skipped. Any other exception from
        // setTypeface is swallowed too.
        try
        {
          ((TextView)child).setTypeface (typeface);
        }
        catch (Exception e)
        {
          // non-text view class cast exception
        }
      }
    }
  }
  
  /**
   * Set to sans-serif on first call and cached after that; context is not read.
   */
  public static Typeface getDefaultTypeface (Context context)
  {
    if (sDefaultTypeface != null)
    {
      return sDefaultTypeface;
    }
    
    sDefaultTypeface = Typeface.SANS_SERIF;

    return sDefaultTypeface;
  }
}
