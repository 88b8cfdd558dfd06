/*
 * List adapter for the selectable screen layouts. Each row shows an icon drawable and, when names
 * are available, a name from a string array, set bold for the saved layout. A marker appears when
 * a custom config exists for that position. The TV flag fixes the icon set, the name array and the
 * row layout at construction, and the icon array sets the row count.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldetro.drastic.R;

import app.device.EmulatorSettings;

public class LayoutListAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  private final Context context;
  private final boolean tvMode;
  private String[] layoutNames;

  private static final int[] phoneLayoutIcons = { R.drawable.ic_layout_ls_11,
      R.drawable.ic_layout_ls_x1, R.drawable.ic_layout_p11,
      R.drawable.ic_layout_lsas, R.drawable.ic_layout_lsfs };

  private static final int[] tvLayoutIcons = { R.drawable.ic_layout_ls_11_tv,
      R.drawable.ic_layout_ls_x1_tv, R.drawable.ic_layout_p11_tv,
      R.drawable.ic_layout_lsas_tv, R.drawable.ic_layout_lsfs_tv,
      R.drawable.ic_layout_pl_tv, R.drawable.ic_layout_pr_tv };

  private int[] layoutIcons = null;

  private int selectedIndex;

  public LayoutListAdapter(Context context, boolean tvMode)
  {
    inflater = LayoutInflater.from(context);
    this.context = context;
    this.tvMode = tvMode;

    if (tvMode)
    {
      layoutIcons = tvLayoutIcons;
      layoutNames = context.getResources().getStringArray(
          R.array.set_gm_layouts_tv);
    }
    else
    {
      layoutIcons = phoneLayoutIcons;
      layoutNames = context.getResources().getStringArray(R.array.set_gm_layouts);
    }

    // Names are kept only when the string array matches the icon count. On a mismatch all names
    // are dropped, so getView never indexes past the name array.
    if (layoutNames != null)
    {
      if (layoutNames.length != layoutIcons.length)
      {
        layoutNames = null;
      }
    }

    // Read once, so the bold row does not follow a later settings change until a new adapter is
    // built.
    selectedIndex = EmulatorSettings.getScreenLayout(context);
  }

  @Override
  public int getCount()
  {
    // Five rows in phone mode, seven in TV mode.
    return layoutIcons.length;
  }

  @Override
  public Object getItem(int position)
  {
    // The item is the icon drawable id, boxed as an Integer.
    return layoutIcons[position];
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutViewHolder holder;
    // Inflates only when no recycled row is offered. The holder stored in the tag avoids repeated
    // findViewById calls on reuse.
    if (convertView == null)
    {
      convertView =
          inflater.inflate((tvMode ? R.layout.layout_view_tv : R.layout.layout_view),
              null);
      holder = new LayoutViewHolder();

      holder.iconView = convertView.findViewById(R.id.list_layout_icon);
      holder.nameView = (TextView) convertView.findViewById(R.id.list_layout_name);
      holder.customView = convertView.findViewById(R.id.list_layout_custom);

      convertView.setTag(holder);
    }
    else
    {
      holder = (LayoutViewHolder) convertView.getTag();
    }

    holder.iconView.setBackgroundResource(layoutIcons[position]);

    if(layoutNames != null)
    {
      holder.nameView.setText(layoutNames[position]);
      // Both branches set the typeface because a recycled row may still be bold from its previous
      // position.
      if(position == selectedIndex)
      {
        holder.nameView.setTypeface(null, Typeface.BOLD);
      }
      else
      {
        holder.nameView.setTypeface(null, Typeface.NORMAL);
      }
    }

    // Checked each time a row is bound. INVISIBLE rather than GONE keeps the marker's space so
    // rows stay aligned.
    boolean exist =
        EmulatorSettings.layoutConfigExists(context, position, true);
    holder.customView.setVisibility(exist ? View.VISIBLE : View.INVISIBLE);

    return convertView;
  }

  /**
   * Holds a row's child views between binds, attached to the row through setTag.
   */
  class LayoutViewHolder
  {
    View iconView;
    TextView nameView;
    View customView;
  }
}
