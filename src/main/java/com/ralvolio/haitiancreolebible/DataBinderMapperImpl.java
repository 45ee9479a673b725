/*
 * Resolves a layout resource id and an inflated root view to the generated binding for one of
 * three list-row layouts. getDataBinder first translates the resource id through
 * INTERNAL_LAYOUT_ID_LOOKUP into a local constant of 1 to 3. It then checks the root view's tag
 * string before building the binding. getLayoutId goes the other way, from tag string to resource
 * id. convertBrIdToString turns property ids into names, and collectDependencies adds the
 * base-adapters mapper.
 */
package com.ralvolio.haitiancreolebible;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralvolio.haitiancreolebible.databinding.ListBookRowBindingImpl;
import com.ralvolio.haitiancreolebible.databinding.ListChapterRowBindingImpl;
import com.ralvolio.haitiancreolebible.databinding.ListVerseRowBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_LISTBOOKROW = 1;
    private static final int LAYOUT_LISTCHAPTERROW = 2;
    private static final int LAYOUT_LISTVERSEROW = 3;
    /**
     * SparseIntArray.get returns 0 for an unknown key, so the local constants start at 1 and 0 can
     * mean "not registered".
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_book_row, LAYOUT_LISTBOOKROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_chapter_row, LAYOUT_LISTCHAPTERROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_verse_row, LAYOUT_LISTVERSEROW);
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // Zero means the layout id is not one of the three registered layouts, so no binding is
        // made here.
        if (localizedLayoutId <= 0) {
            return null;
        }
        Object tag = view.getTag();
        // The tag is the only check that the view was inflated from the expected layout, so a view
        // without one is rejected outright.
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (localizedLayoutId == LAYOUT_LISTBOOKROW) {
            // Only the "_0" tag is accepted: list_book_row with tag "layout/list_book_row_0"
            // yields ListBookRowBindingImpl, and any other tag throws.
            if ("layout/list_book_row_0".equals(tag)) {
                return new ListBookRowBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for list_book_row is invalid. Received: " + tag);
        } else if (localizedLayoutId == LAYOUT_LISTCHAPTERROW) {
            if ("layout/list_chapter_row_0".equals(tag)) {
                return new ListChapterRowBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for list_chapter_row is invalid. Received: " + tag);
        } else if (localizedLayoutId != LAYOUT_LISTVERSEROW) {
            return null;
        } else {
            if ("layout/list_verse_row_0".equals(tag)) {
                return new ListVerseRowBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for list_verse_row is invalid. Received: " + tag);
        }
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout here has multiple roots. Null is returned for an empty array, an unknown
        // layout, or a tagged first view, and the method throws only when a known layout's first
        // view lacks a tag.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override // androidx.databinding.DataBinderMapper
    public int getLayoutId(String tag) {
        Integer tmpVal;
        // A null or unknown tag yields 0, the same sentinel used for unregistered layouts.
        if (tag == null || (tmpVal = InnerLayoutIdLookup.sKeys.get(tag)) == null) {
            return 0;
        }
        return tmpVal.intValue();
    }

    @Override // androidx.databinding.DataBinderMapper
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for ids outside 0 to 2.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override // androidx.databinding.DataBinderMapper
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * These entries repeat the BR constants, so the two must be changed together.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(3);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "model");
            sKeys.put(2, "text");
        }
    }

    /**
     * Each entry is the reverse of a tag check in getDataBinder and maps the expected tag string
     * to its layout resource id.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<>(3);

        static {
            sKeys.put("layout/list_book_row_0", R.layout.list_book_row);
            sKeys.put("layout/list_chapter_row_0", R.layout.list_chapter_row);
            sKeys.put("layout/list_verse_row_0", R.layout.list_verse_row);
        }
    }
}
