// Stand-in for the list-view framework (a renderer, not rebuilt): a plain holder of one column's context; the
// caller fills it as the list view would.
package com.adventnet.client.components.web;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;

public class DefaultTransformerContext implements TransformerContext {
    private final HashMap renderedAttributes = new HashMap();
    private final ViewContext viewContext;
    private final String propertyName;
    private final DataObject columnConfiguration;
    private final Map<String, Object> associatedPropertyValues;
    private String displayName;

    public DefaultTransformerContext(ViewContext viewContext, String propertyName, String displayName, DataObject columnConfiguration,
            Map<String, Object> associatedPropertyValues) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.columnConfiguration = columnConfiguration;
        this.associatedPropertyValues = associatedPropertyValues;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getAssociatedPropertyValue(String propertyName) {
        return associatedPropertyValues.get(propertyName);
    }
}
