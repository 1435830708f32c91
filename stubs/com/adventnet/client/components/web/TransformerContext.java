// Stand-in for the list-view framework (a renderer, not rebuilt): what a column transformer is handed for one
// header or cell.
package com.adventnet.client.components.web;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

public interface TransformerContext {
    /** The live attributes the list view renders: VALUE, ACTUAL_VALUE, TRIMMED_VALUE, LINK, ... */
    HashMap getRenderedAttributes();

    /** Null for a column known only by the alias in its configuration. */
    String getPropertyName();

    /** Holds the column's ACColumnConfiguration row (COLUMNALIAS, TRIM_LENGTH). */
    DataObject getColumnConfiguration();

    ViewContext getViewContext();

    String getDisplayName();

    /** A value of the row being rendered, by property name. */
    Object getAssociatedPropertyValue(String propertyName);
}
