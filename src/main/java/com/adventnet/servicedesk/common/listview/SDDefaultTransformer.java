package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

/**
 * Base rendering of list-view columns: the header shows the display name; a cell shows its property's text
 * with &lt; and &gt; escaped, shortened to the column's trim length with the whole text kept beside it.
 */
public class SDDefaultTransformer
{
	public void renderHeader(TransformerContext transCtx)
	{
		transCtx.getRenderedAttributes().put("VALUE", transCtx.getDisplayName());
	}

	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String propName = tableContext.getPropertyName();
		if(propName == null) // Column Alias
		{
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		Object value = tableContext.getAssociatedPropertyValue(propName);
		HashMap renAttr = tableContext.getRenderedAttributes();
		if(value == null)
		{
			return;
		}
		String text = value.toString();
		renAttr.put("VALUE", escape(text));
		Long trimLength = tableContext.getColumnConfiguration().getFirstRow("ACColumnConfiguration").getLong("TRIM_LENGTH");
		if(trimLength != null && trimLength > 0 && text.length() > trimLength)
		{
			renAttr.put("TRIMMED_VALUE", escape(text.substring(0, trimLength.intValue()) + "..."));
			renAttr.put("ACTUAL_VALUE", text);
		}
	}

	private static String escape(String text)
	{
		return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
}
