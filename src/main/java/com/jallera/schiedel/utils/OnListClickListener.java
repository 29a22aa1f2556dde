/*
 * Called with the row's ListItem when a row drawn by ListAdapter is clicked.
 */
package com.jallera.schiedel.utils;

import com.jallera.schiedel.models.ListItem;

public interface OnListClickListener {
    void onClick(ListItem listItem);
}
