/*
 * Bindable property ids, which InnerBrLookup in DataBinderMapperImpl maps back to names.
 */
package com.ralvolio.haitiancreolebible;

public class BR {
    public static final int _all = 0;
    public static final int model = 1;
    public static final int text = 2;
}
