/*
 * Adapts a list of ICellData rows to a RecyclerView. Each row reports its own view type, and
 * onCreateViewHolder compares that value with GenericCellData.getViewType of CheckboxCellData or
 * DetailsCellData to choose a CheckboxViewHolder or DetailsViewHolder. onBindViewHolder then hands
 * the row to the holder's bindData. setRowsList swaps in a whole new list and redraws everything.
 */
package com.zalrafen.phone.ride;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.viewholders.CellViewHolder;
import com.zalrafen.phone.ride.viewholders.CheckboxCellData;
import com.zalrafen.phone.ride.viewholders.CheckboxViewHolder;
import com.zalrafen.phone.ride.viewholders.DetailsCellData;
import com.zalrafen.phone.ride.viewholders.DetailsViewHolder;
import com.zalrafen.phone.ride.viewholders.GenericCellData;
import com.zalrafen.phone.ride.viewholders.ICellData;

import java.util.List;

public class GenericRecyclerAdapter
        extends RecyclerView.Adapter<CellViewHolder>
{

  public List<ICellData> rowsList;


  @Override
  public int getItemCount()
  {
    // A null list counts as zero rows, so RecyclerView never asks for a position and
    // getItemViewType and onBindViewHolder do not read the null list.
    return (null != rowsList ? rowsList.size() : 0);
  }


  @Override
  public int getItemViewType(int position)
  {
    return rowsList.get(position)
                   .getViewType();
  }


  /**
   * Assigning the public rowsList field directly skips the notify call below and leaves stale rows
   * on screen.
   */
  public void setRowsList(List<ICellData> rowsList)
  {
    this.rowsList = rowsList;
    notifyDataSetChanged();
  }


  @Override
  public void onBindViewHolder(CellViewHolder cellViewHolder,
                               int i)
  {
    ICellData currRow = rowsList.get(i);
    cellViewHolder.bindData(currRow);
  }


  @Override
  public CellViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                           int viewType)
  {
    // A row's getViewType must return exactly this value for its class, or no holder type matches
    // the row.
    if (viewType == GenericCellData.getViewType(CheckboxCellData.class))
    {
      return new CheckboxViewHolder(viewGroup.getContext(), viewGroup);
    }
    else if (viewType == GenericCellData.getViewType(DetailsCellData.class))
    {
      return new DetailsViewHolder(viewGroup.getContext(), viewGroup);
    }
    return null;
  }
}
