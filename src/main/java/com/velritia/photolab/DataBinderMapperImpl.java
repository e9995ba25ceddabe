/*
 * Maps between layout ids, view tags and data-binding classes for the one layout it knows,
 * R.layout.resource_item. getLayoutId turns a view's tag string into a layout id through
 * LayoutTagLookup. getDataBinder turns that id into a local constant through layoutIdSparseArray,
 * checks the view's tag again and builds a ResourceItemBindingImpl. collectDependencies adds the
 * base-adapters mapper to the result, and convertBrIdToString looks names up in IdNameLookup,
 * which holds only id 0.
 */
package com.velritia.photolab;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velritia.photolab.databinding.ResourceItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_VIEW_HOLDER_CARTOON = 1;

  /**
   * Keys are layout resource ids and values are local constants. An unknown id gets
   * SparseIntArray's default of 0, which the "> 0" checks below treat as a layout this mapper does
   * not handle.
   */
  private static final SparseIntArray layoutIdSparseArray = new SparseIntArray(1);

  static {
    layoutIdSparseArray.put(R.layout.resource_item, LAYOUT_VIEW_HOLDER_CARTOON);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIdSparseArray.get(layoutId);
    // For example, R.layout.resource_item gives 1 and goes to the switch, while any other id gives
    // 0 and ends in null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_VIEW_HOLDER_CARTOON: {
          // Only the exact tag "layout/view_holder_cartoon_0" is accepted. A tagged view with any
          // other tag throws instead of returning null.
          if("layout/view_holder_cartoon_0".equals(tag)) {
            return new ResourceItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_holder_cartoon is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return IdNameLookup.idNames.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before the table is consulted. For a known layout only
    // the first view's tag is checked, and no binding is built.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdSparseArray.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag, or one missing from layoutIdByTag, maps to 0, the same value used for an unknown
    // layout.
    if (tag == null) {
      return 0;
    }
    final Integer tmpVal = LayoutTagLookup.layoutIdByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * The map sits in a nested class, so it is filled only when the class is first used by
   * getLayoutId.
   */
  private static class LayoutTagLookup {

    static final HashMap<String, Integer> layoutIdByTag = new HashMap<String, Integer>(1);

    static {
      layoutIdByTag.put("layout/view_holder_cartoon_0", R.layout.resource_item);
    }
  }

  private static class IdNameLookup {

    static final SparseArray<String> idNames = new SparseArray<String>(1);

    static {
      idNames.put(0, "_all");
    }
  }
}
