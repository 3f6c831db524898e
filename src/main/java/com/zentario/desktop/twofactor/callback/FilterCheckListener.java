/*
 * Callback handed a FilterType together with the target object it is checked against.
 */
package com.zentario.desktop.twofactor.callback;

import com.zentario.desktop.twofactor.filter.FilterType;

public interface FilterCheckListener {
    void onCheckFilter(FilterType filterType, Object tgt);
}
