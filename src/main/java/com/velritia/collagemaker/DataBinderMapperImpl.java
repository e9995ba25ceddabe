/*
 * Routes data-binding requests for two layouts in this module to their binding classes, and names
 * two further mappers for layouts it does not know. A layout resource id is first narrowed to a
 * small local id through layoutIdsByResource. The root view's tag is then checked against the
 * expected tag string before the matching binding is built. getLayoutId runs the reverse lookup,
 * from tag to resource id. Unknown layouts and tags give null or 0 rather than errors, so another
 * mapper can answer instead.
 */
package com.velritia.collagemaker;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velritia.collagemaker.databinding.ActivityCartoonBindingImpl;
import com.velritia.collagemaker.databinding.ViewHolderBillingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ID_ACTIVITY_CARTOON = 1;
    private static final int LAYOUT_ID_VIEW_HOLDER_BILLING = 2;
    /**
     * Maps resource id to local id. SparseIntArray.get returns 0 for an absent key, so 0 is never
     * used as a local id and callers test result > 0.
     */
    private static final SparseIntArray layoutIdsByResource = new SparseIntArray(2);

    static {
        layoutIdsByResource.put(R.layout.activity_cartoon, LAYOUT_ID_ACTIVITY_CARTOON);
        layoutIdsByResource.put(R.layout.view_holder_billing, LAYOUT_ID_VIEW_HOLDER_BILLING);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.velritia.photolab.DataBinderMapperImpl());
        return result;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 has a name, "_all"; any other id gives null from SparseArray.get.
        return InnerBrLookup.localIdToName.get(localId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId) {
        // Example: R.layout.view_holder_billing gives 2 and leads to the billing case, while a
        // layout from another module gives 0 and falls through to null.
        int result = layoutIdsByResource.get(layoutId);
        if (result > 0) {
            final Object tag = view.getTag();
            // The tag carries the layout identity, so a root without one cannot be checked and
            // this fails hard instead of returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(result) {
                case  LAYOUT_ID_ACTIVITY_CARTOON: {
                    if ("layout/activity_cartoon_0".equals(tag)) {
                        return new ActivityCartoonBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_cartoon is invalid. Received: " + tag);
                }
                case  LAYOUT_ID_VIEW_HOLDER_BILLING: {
                    if ("layout/view_holder_billing_0".equals(tag)) {
                        return new ViewHolderBillingBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for view_holder_billing is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
            int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int result = layoutIdsByResource.get(layoutId);
        if (result > 0) {
            // Only the first view's tag is checked, and every path through this method ends by
            // returning null.
            if(views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Null or unregistered tags map to 0, the same "not found" value that layoutIdsByResource
        // gives.
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = LayoutIdLookup.layoutIdsByTag.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    private static class LayoutIdLookup {

        static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(2);

        static {
            layoutIdsByTag.put("layout/activity_cartoon_0", R.layout.activity_cartoon);
            layoutIdsByTag.put("layout/view_holder_billing_0", R.layout.view_holder_billing);
        }
    }

    private static class InnerBrLookup {
        static final SparseArray<String> localIdToName = new SparseArray<String>(1);

        static {
            localIdToName.put(0, "_all");
        }
    }}
